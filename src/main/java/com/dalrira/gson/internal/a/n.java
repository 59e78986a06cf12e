/*
 * Serializes values through an adapter chosen from their runtime class, while reads always go
 * straight to the wrapped adapter b. On write, a(Type, Object) works out the runtime type, a_4
 * supplies an adapter for it, and the checks below choose between the two.
 */
package com.dalrira.gson.internal.a;

import com.dalrira.gson.c.a;
import com.dalrira.gson.x;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class n<T> extends x<T> {
   private final x<T> b;
   private final Type c;
   private final com.dalrira.gson.f a_4;

   n(com.dalrira.gson.f context, x<T> delegate, Type type) {
      this.a_4 = context;
      this.b = delegate;
      this.c = type;
   }

   @Override
   public T b(a in) throws IOException {
      return this.b.b(in);
   }

   @Override
   public void a(com.dalrira.gson.c.c out, T value) throws IOException {
      x chosen = this.b;
      Type runtimeType = this.a(this.c, value);
      if (runtimeType != this.c) {
         x runtimeAdapter = this.a_4.a(com.dalrira.gson.b.a.a(runtimeType));
         chosen = runtimeAdapter;
         // A reflective runtime adapter does not replace a non-reflective declared one
         if (runtimeAdapter instanceof g.a) {
            chosen = runtimeAdapter;
            if (!(this.b instanceof g.a)) {
               chosen = this.b;
            }
         }
      }

      chosen.a(out, value);
   }

   private Type a(Type type, Object value) {
      // A non-null value replaces a plain class, Object or a type variable with its own class,
      // while a parameterized type is kept; for example, declared Number with value 5 gives
      // Integer.class.
      if (value != null && (type == Object.class || type instanceof TypeVariable<?> || type instanceof Class<?>)) {
         type = value.getClass();
      }

      return type;
   }
}
