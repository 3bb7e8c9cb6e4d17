/*
 * Drives a set of Animated objects, calling performAnimation on each every 15 ms through a Handler
 * that is created on the first add's thread and first fires 5 ms later. Removals requested during
 * a tick are queued and applied after the loop. When the list empties, the handler is cancelled
 * and nulled, so the next add restarts the timer; all list access locks on objects.
 */
package com.cyreno.spider;

import android.os.Handler;

import java.util.ArrayList;

public class AnimationManager {

	private ArrayList<Animated> objects;
	private ArrayList<Animated> objectsToRemove;
	private boolean running;
	private Handler handler;

	private Runnable AnimateTask = new Runnable() {
		public void run() {
			runAnimations();

			// remove may have nulled the handler during this tick, and then the loop stops.
			if (handler != null) {
				handler.postDelayed(AnimateTask, 15);
			}
		}
	};

	public AnimationManager() {
		objects = new ArrayList<Animated>(52);
		objectsToRemove = new ArrayList<Animated>();
	}

	public void add(Animated obj) {
		synchronized (objects) {
			objects.add(obj);

			if (handler == null) {
				handler = new Handler();
				handler.postDelayed(AnimateTask, 5);
			}
		}
	}

	public void remove(Animated obj) {
		synchronized (objects) {
			// A removal made from inside performAnimation is deferred so the list is not changed
			// while being iterated; the reentrant lock lets that same thread reach this point.
			if (running) {
				objectsToRemove.add(obj);
			}
			else {
				objects.remove(obj);

				if (handler != null && objects.size() == 0) {
					try {
						handler.removeCallbacks(AnimateTask);
					} catch (Exception e) { /* ignore */ }
					handler = null;
				}
			}
		}
	}

	public void stopAnimations() {
		try {
			synchronized (objects) {
				if (objects.size() > 0) {
					for (Animated obj : objects) {
						obj.stopAnimation();
					}
					objects.clear();

					if (handler != null) {
						try {
							handler.removeCallbacks(AnimateTask);
						} catch (Exception e) { /* ignore */ }
						handler = null;
					}
				}
			}
		} catch (Exception e) { /* ignore */ }
	}

	private void runAnimations() {
		try {
			synchronized (objects) {
				running = true;
				for (Animated obj : objects) {
					obj.performAnimation();
				}
				running = false;
				if (objectsToRemove.size() > 0) {
					for (Animated obj : objectsToRemove) {
						// running is false again, so these calls remove directly and may stop the
						// timer.
						remove(obj);
					}
					objectsToRemove.clear();
				}
			}
		} catch (Exception e) { /* ignore */ }
	}
}
