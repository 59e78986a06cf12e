package com.dalrira.gson.internal.bind;

import com.dalrira.gson.j;
import com.dalrira.gson.k;
import com.dalrira.gson.r;
import com.dalrira.gson.s;
import com.dalrira.gson.v;
import com.dalrira.gson.w;

import java.io.IOException;

/**
 * Reads and writes through a k value when an s or j is present, and otherwise hands off to an
 * adapter looked up from c.
 */
public final class TreeTypeAdapter<T> extends v<T> {
   private final s<T> a_4;
   private final j<T> b;
   private final com.dalrira.gson.e c;
   private final com.dalrira.gson.b.a<T> d;
   private final w e;
   private final TreeTypeAdapter<T>.a f = new TreeTypeAdapter.a();
   private v<T> g;

   public TreeTypeAdapter(s<T> serializer, j<T> deserializer, com.dalrira.gson.e gson, com.dalrira.gson.b.a<T> type, w factory) {
      this.a_4 = serializer;
      this.b = deserializer;
      this.c = gson;
      this.d = type;
      this.e = factory;
   }

   /**
    * Without a j, reading goes to the delegate. With a j, the whole value is read into a k first,
    * and when its j() is true the result is null without calling j.
    */
   public T b(com.dalrira.gson.c.a reader) throws IOException {
      Object result;
      if(this.b == null) {
         result = this.b().b(reader);
      } else {
         k tree = com.dalrira.gson.internal.i.a(reader);
         if(tree.j()) {
            result = null;
         } else {
            result = this.b.b(tree, this.d.b(), this.f);
         }
      }

      return (T) result;
   }

   /**
    * Without an s, writing goes to the delegate. With an s, a null value is written with
    * writer.f() and never reaches s.
    */
   public void a(com.dalrira.gson.c.c writer, T value) throws IOException {
      if(this.a_4 == null) {
         this.b().a(writer, value);
      } else if(value == null) {
         writer.f();
      } else {
         k tree = this.a_4.a(value, this.d.b(), this.f);
         com.dalrira.gson.internal.i.a(tree, writer);
      }

   }

   // Lazily looks up the adapter that is used when no tree-based handler is present
   private v<T> b() {
      // The looked-up delegate is kept in g, so c.a runs only on the first fallback.
      v delegate = this.g;
      if(delegate == null) {
         delegate = this.c.a(this.e, this.d);
         this.g = delegate;
      }

      return (v<T>) delegate;
   }

   /**
    * Matches only types equal to the given one. The type must not be null, because the null base
    * type leaves no other way to match.
    */
   public static w a(com.dalrira.gson.b.a<?> type, Object typeAdapter) {
      return new TreeTypeAdapter.SingleTypeFactory(typeAdapter, type, false, (Class)null);
   }

   private final class a implements com.dalrira.gson.i, r {
   }

   private static final class SingleTypeFactory implements w {
      private final com.dalrira.gson.b.a<?> a_4;
      private final boolean b;
      private final Class<?> c;
      private final s<?> d;
      private final j<?> e;

      /**
       * An object that is both an s and a j fills both fields. One that is neither makes valid
       * false before the check.
       */
      SingleTypeFactory(Object typeAdapter, com.dalrira.gson.b.a<?> type, boolean matchRaw, Class<?> baseType) {
         boolean isSerializer;
         if(typeAdapter instanceof s) {
            isSerializer = true;
         } else {
            isSerializer = false;
         }

         this.d = (s)(isSerializer?(s)typeAdapter:null);
         boolean isDeserializer;
         if(typeAdapter instanceof j) {
            isDeserializer = true;
         } else {
            isDeserializer = false;
         }

         this.e = (j)(isDeserializer?(j)typeAdapter:null);
         boolean valid;
         if(this.d == null && this.e == null) {
            valid = false;
         } else {
            valid = true;
         }

         com.dalrira.gson.internal.a.a(valid);
         this.a_4 = type;
         this.b = matchRaw;
         this.c = baseType;
      }

      public <T> v<T> a(com.dalrira.gson.e gson, com.dalrira.gson.b.a<T> type) {
         boolean matches;
         if(this.a_4 != null) {
            // With b set, a second test compares a_4.b() and type.a() by identity, not equals.
            if(this.a_4.equals(type) || this.b && this.a_4.b() == type.a()) {
               matches = true;
            } else {
               matches = false;
            }
         } else {
            // Without a_4, any type whose a() is c or a subtype of c matches.
            matches = this.c.isAssignableFrom(type.a());
         }

         Object adapter;
         if(matches) {
            // A new adapter is built for every matching request; non-matching types get null.
            adapter = new TreeTypeAdapter(this.d, this.e, gson, type, this);
         } else {
            adapter = null;
         }

         return (v<T>) adapter;
      }
   }
}
