/*
 * Lets code outside an activity receive that activity's lifecycle events by adding a listener
 * fragment with no UI under one fixed tag. attachListener uses the support fragment for a
 * FragmentActivity and the platform fragment for any other Activity. It adds the fragment if none
 * is present, or else appends the callback to the existing one, and records the attachment in a
 * boolean intent extra. The fragment then forwards each of its lifecycle methods to every
 * registered callback. detachListener acts only when that extra is true, and it removes the
 * fragment together with all of its callbacks.
 */
package com.dalrira.news.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifeCycleUtils {
	/**
	 * Holds the two fragment variants; both keep callbacks in registration order and call each one
	 * after the superclass method returns.
	 */
	public static class ListenerFragments {
		public static class SupportListenerFragment extends Fragment {
			/**
			 * A callback added after a lifecycle step has already run misses that step; for
			 * example, one appended to an already resumed fragment gets no onCreate2, onStart2 or
			 * onResume2 until the next cycle.
			 */
			List<ActivityLifeCycleCallback> listeners = new ArrayList<>();

			/**
			 * The system recreates fragments through this no-argument constructor, and a recreated
			 * instance starts with an empty listener list.
			 */
			public SupportListenerFragment() {
			}

			/**
			 * Returns this so that a new fragment can be created and registered in one expression,
			 * as the create methods below do.
			 */
			public SupportListenerFragment addListener(
					ActivityLifeCycleCallback listener) {
				this.listeners.add(listener);
				return this;
			}

			@Override
			public void onCreate(@Nullable Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				for (ActivityLifeCycleCallback l : listeners)
					l.onCreate2();
			}

			@Override
			public void onStart() {
				super.onStart();

				for (ActivityLifeCycleCallback l : listeners)
					l.onStart2();
			}

			@Override
			public void onResume() {
				super.onResume();

				for (ActivityLifeCycleCallback l : listeners)
					l.onResume2();
			}

			@Override
			public void onPause() {
				super.onPause();

				for (ActivityLifeCycleCallback l : listeners)
					l.onPause2();
			}

			@Override
			public void onStop() {
				super.onStop();

				for (ActivityLifeCycleCallback l : listeners)
					l.onStop2();
			}

			@Override
			public void onDestroy() {
				super.onDestroy();

				for (ActivityLifeCycleCallback l : listeners)
					l.onDestroy2();
			}

			/**
			 * onDetach2 is the last event delivered, after onDestroy2.
			 */
			@Override
			public void onDetach() {
				super.onDetach();

				for (ActivityLifeCycleCallback l : listeners)
					l.onDetach2();
			}
		}

		/**
		 * Does the same forwarding as the support variant, for activities that only offer the
		 * framework FragmentManager.
		 */
		public static class PlatformListenerFragment extends android.app.Fragment {
			List<ActivityLifeCycleCallback> listeners = new ArrayList<>();

			public PlatformListenerFragment() {
			}

			public PlatformListenerFragment addListener(
					ActivityLifeCycleCallback listener) {
				this.listeners.add(listener);
				return this;
			}

			/**
			 * Saves no instance state.
			 */
			@Override
			public void onSaveInstanceState(Bundle outState) {
			}

			@Override
			public void onCreate(@Nullable Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				for (ActivityLifeCycleCallback l : listeners)
					l.onCreate2();
			}

			@Override
			public void onStart() {
				super.onStart();

				for (ActivityLifeCycleCallback l : listeners)
					l.onStart2();
			}

			@Override
			public void onResume() {
				super.onResume();

				for (ActivityLifeCycleCallback l : listeners)
					l.onResume2();
			}

			@Override
			public void onPause() {
				super.onPause();

				for (ActivityLifeCycleCallback l : listeners)
					l.onPause2();
			}

			@Override
			public void onStop() {
				super.onStop();

				for (ActivityLifeCycleCallback l : listeners)
					l.onStop2();
			}

			@Override
			public void onDestroy() {
				super.onDestroy();

				for (ActivityLifeCycleCallback l : listeners)
					l.onDestroy2();
			}

			@Override
			public void onDetach() {
				super.onDetach();

				for (ActivityLifeCycleCallback l : listeners)
					l.onDetach2();
			}
		}

		public static android.app.Fragment createPlatformFragment(
				ActivityLifeCycleCallback listener) {
			return new PlatformListenerFragment().addListener(listener);
		}

		public static Fragment createSupportFragment(
				ActivityLifeCycleCallback listener) {
			return new SupportListenerFragment().addListener(listener);
		}
	}

	/**
	 * Serves both as the fragment tag and as the intent extra key, so one name ties the fragment
	 * lookup to the attachment flag.
	 */
	private static final String TAG_ACTIVITY_LIFE_CYCLE_LISTENER = "ActivityLifeCycleListener";

	/**
	 * isDestroyed does not exist below API 17, so only isFinishing is checked there; the version
	 * test short-circuits before the call is made.
	 */
	private static boolean isActive(FragmentActivity activity) {
		return !activity.isFinishing()
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
	}

	private static boolean isActive(Activity activity) {
		return !activity.isFinishing()
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
	}

	public static void attachListener(Context context,
			final ActivityLifeCycleCallback listener) {
		// A null context, or one that is not an Activity such as an application context, leaves
		// nothing attached, and onAttached is never called.
		if (context == null)
			return;

		try {
			if (context instanceof FragmentActivity) {
				// Check Active
				FragmentActivity activity = (FragmentActivity) context;
				if (!isActive(activity))
					return;

				// Check FragmentManager Destroyed
				FragmentManager fm = activity.getSupportFragmentManager();
				if (fm.isDestroyed())
					return;

				// Insert Listener
				fm.executePendingTransactions();
				Fragment fragment = fm
						.findFragmentByTag(TAG_ACTIVITY_LIFE_CYCLE_LISTENER);
				// commitAllowingStateLoss avoids the exception a commit throws after state is
				// saved, and the fragment is only queued when onAttached runs. If another fragment
				// type holds the tag, the cast fails and the catch below logs it without calling
				// onAttached.
				if (fragment == null)
					fm.beginTransaction()
							.add(ListenerFragments.createSupportFragment(listener),
									TAG_ACTIVITY_LIFE_CYCLE_LISTENER)
							.commitAllowingStateLoss();
				else
					((ListenerFragments.SupportListenerFragment) fragment).addListener(listener);

				// Marks the activity as attached; detachListener returns early unless this extra
				// is true.
				activity.getIntent().putExtra(TAG_ACTIVITY_LIFE_CYCLE_LISTENER,
						true);
				listener.onAttached();
				Log.d("TAG", "attachToActivity success");
			} else if (context instanceof Activity) {
				// Check Active
				Activity activity = (Activity) context;
				if (!isActive(activity))
					return;

				// Check FragmentManager Destroyed
				android.app.FragmentManager fm;
				// FragmentManager.isDestroyed exists only from API 17, so older versions skip that
				// check; both branches fetch the same manager.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					fm = activity.getFragmentManager();
				else {
					fm = activity.getFragmentManager();
					if (fm.isDestroyed())
						return;
				}

				// Insert Listener
				fm.executePendingTransactions();
				android.app.Fragment fragment = fm
						.findFragmentByTag(TAG_ACTIVITY_LIFE_CYCLE_LISTENER);
				if (fragment == null)
					fm.beginTransaction()
							.add(ListenerFragments.createPlatformFragment(listener),
									TAG_ACTIVITY_LIFE_CYCLE_LISTENER)
							.commitAllowingStateLoss();
				else
					((ListenerFragments.PlatformListenerFragment) fragment).addListener(listener);

				activity.getIntent().putExtra(TAG_ACTIVITY_LIFE_CYCLE_LISTENER,
						true);
				listener.onAttached();
				Log.d("TAG", "attachToActivity success");
			}
		} catch (Exception ex) {
			// Any failure, including a cast error or a manager in a bad state, is logged and
			// swallowed, so the only sign for the caller is that onAttached does not fire.
			Log.e("TAG", "attachToActivity error; " + ex);
		}
	}

	public static void detachListener(Context context) {
		if (context == null)
			return;

		try {
			if (context instanceof FragmentActivity) {
				// Check Active
				FragmentActivity activity = (FragmentActivity) context;
				// Does nothing if attachListener never succeeded on this activity or if the
				// activity is finishing.
				if (!isActive(activity)
						|| !activity.getIntent().getBooleanExtra(
						TAG_ACTIVITY_LIFE_CYCLE_LISTENER, false))
					return;

				// Check FragmentManager Destroyed
				FragmentManager fm = activity.getSupportFragmentManager();
				if (fm.isDestroyed())
					return;

				// Remove Listener
				Fragment fragment = fm
						.findFragmentByTag(TAG_ACTIVITY_LIFE_CYCLE_LISTENER);

				// Removing the fragment drops every callback registered on it at once; as it is
				// torn down, those callbacks still get the remaining events such as onDestroy2 and
				// onDetach2.
				if (fragment != null)
					fm.beginTransaction().remove(fragment)
							.commitAllowingStateLoss();

				// Clearing the flag makes a second detach do nothing until the next attach.
				activity.getIntent().putExtra(TAG_ACTIVITY_LIFE_CYCLE_LISTENER,
						false);
				Log.d("TAG", "detachFromActivity success");
			} else if (context instanceof Activity) {
				// Check Active
				Activity activity = (Activity) context;
				if (!isActive(activity)
						|| !activity.getIntent().getBooleanExtra(
						TAG_ACTIVITY_LIFE_CYCLE_LISTENER, false))
					return;

				// Check FragmentManager Destroyed
				android.app.FragmentManager fm;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					fm = activity.getFragmentManager();
				else {
					fm = activity.getFragmentManager();
					if (fm.isDestroyed())
						return;
				}

				// Remove Listener
				android.app.Fragment fragment = fm
						.findFragmentByTag(TAG_ACTIVITY_LIFE_CYCLE_LISTENER);

				if (fragment != null)
					fm.beginTransaction().remove(fragment)
							.commitAllowingStateLoss();

				activity.getIntent().putExtra(TAG_ACTIVITY_LIFE_CYCLE_LISTENER,
						false);
				Log.d("TAG", "detachFromActivity success");
			}
		} catch (Exception ex) {
			Log.e("TAG", "detachFromActivity error; " + ex);
		}
	}

	/**
	 * Implemented by callers. attachListener calls onAttached directly once the fragment is queued
	 * or reused, and the matching lifecycle methods of the listener fragment drive the other
	 * methods.
	 */
	public interface ActivityLifeCycleCallback {
		void onAttached();

		void onCreate2();

		void onStart2();

		void onResume2();

		void onPause2();

		void onStop2();

		void onDestroy2();

		void onDetach2();
	}
}
