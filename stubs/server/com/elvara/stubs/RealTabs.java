/*
 * The host's part for the app's tab screens (MainTabActivity and the activity groups inside it).
 * Robolectric's own shadows of TabHost, TabSpec, TabActivity and ActivityGroup only record what
 * the app asks for: tabs are never added to the TabWidget, no tab's activity is started, and
 * TabActivity hands out a TabHost of its own that is not the one in the layout. The first four
 * shadows below replace them and shadow nothing, so the framework's code runs as on a device
 * (robolectric.properties names them). LocalActivityManager starts a group's activities through
 * ActivityThread, which Robolectric does not run; Manager does its work with Robolectric's
 * activity controllers instead: each started activity is created with the group as its parent,
 * its window's decor view becomes the content, and it follows the group through the lifecycle
 * (in single mode only the activity last started is resumed, the one it replaces is paused).
 */
package com.elvara.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public class RealTabs {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {

		private static final int INITIALIZING = 1, CREATED = 2, STARTED = 3, RESUMED = 4, DESTROYED = 5;

		private static class Record {
			final String id;
			Intent intent;
			String className;
			ActivityController<? extends Activity> controller;
			int state = INITIALIZING;

			Record(String id) {
				this.id = id;
			}
		}

		@RealObject
		private LocalActivityManager real;
		private final Map<String, Record> records = new LinkedHashMap<>();
		private Record resumed;
		private int state = INITIALIZING;

		private Activity parent() {
			return ReflectionHelpers.getField(real, "mParent");
		}

		private boolean singleMode() {
			return ReflectionHelpers.getField(real, "mSingleMode");
		}

		@Implementation
		public Window startActivity(String id, Intent intent) {
			if (state == INITIALIZING) {
				throw new IllegalStateException("Activities can't be added until the containing group has been created.");
			}
			Record r = records.get(id);
			boolean sameIntent = r != null && r.intent != null && r.intent.filterEquals(intent);
			if (singleMode() && resumed != null && resumed != r && state == RESUMED) {
				moveToState(resumed, STARTED);
			}
			if (r == null) {
				r = new Record(id);
				records.put(id, r);
			} else if (r.controller != null) {
				String name = sameIntent ? r.className : intent.getComponent().getClassName();
				if (name.equals(r.className)) {
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
						r.intent = intent;
						r.controller.newIntent(intent);
						return shown(r);
					}
					if (sameIntent && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
						r.intent = intent;
						return shown(r);
					}
				}
				destroy(r);
			}
			r.intent = intent;
			r.className = intent.getComponent().getClassName();
			r.state = INITIALIZING;
			return shown(r);
		}

		private Window shown(Record r) {
			moveToState(r, state);
			if (singleMode()) {
				resumed = r;
			}
			return r.controller == null ? null : r.controller.get().getWindow();
		}

		private void moveToState(Record r, int desired) {
			if (r.state == INITIALIZING) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(r.className);
					r.controller = Robolectric.buildActivity(type, r.intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				Activity activity = r.controller.get();
				shadowOf(activity).setParent(parent());
				r.controller.create();
				ReflectionHelpers.setField(Activity.class, activity, "mParent", parent());
				ReflectionHelpers.setField(Activity.class, activity, "mEmbeddedID", r.id);
				r.controller.start().postCreate(null);
				r.state = STARTED;
				if (desired == RESUMED) {
					r.controller.resume();
					r.state = RESUMED;
				}
				return;
			}
			ActivityController<? extends Activity> c = r.controller;
			if (r.state == CREATED && (desired == STARTED || desired == RESUMED)) {
				c.restart();
				r.state = STARTED;
			}
			if (r.state == STARTED && desired == RESUMED) {
				c.resume();
				r.state = RESUMED;
			}
			if (r.state == RESUMED && desired <= STARTED) {
				c.pause();
				r.state = STARTED;
			}
			if (r.state == STARTED && desired == CREATED) {
				c.stop();
				r.state = CREATED;
			}
		}

		private void destroy(Record r) {
			if (r.controller != null && r.state != DESTROYED) {
				moveToState(r, CREATED);
				r.controller.destroy();
			}
			r.state = DESTROYED;
			if (resumed == r) {
				resumed = null;
			}
		}

		@Implementation
		public Window destroyActivity(String id, boolean finish) {
			Record r = records.remove(id);
			if (r == null) {
				return null;
			}
			Window window = r.controller == null ? null : r.controller.get().getWindow();
			destroy(r);
			return window;
		}

		@Implementation
		public Activity getCurrentActivity() {
			return resumed == null || resumed.controller == null ? null : resumed.controller.get();
		}

		@Implementation
		public String getCurrentId() {
			return resumed == null ? null : resumed.id;
		}

		@Implementation
		public Activity getActivity(String id) {
			Record r = records.get(id);
			return r == null || r.controller == null ? null : r.controller.get();
		}

		@Implementation
		public void dispatchCreate(Bundle state) {
			this.state = CREATED;
		}

		@Implementation
		public Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		public void dispatchResume() {
			state = RESUMED;
			for (Record r : new ArrayList<>(records.values())) {
				if (!singleMode() || r == resumed) {
					moveToState(r, RESUMED);
				}
			}
		}

		@Implementation
		public void dispatchPause(boolean finishing) {
			state = STARTED;
			for (Record r : new ArrayList<>(records.values())) {
				moveToState(r, STARTED);
			}
		}

		@Implementation
		public void dispatchStop() {
			state = CREATED;
			for (Record r : new ArrayList<>(records.values())) {
				moveToState(r, CREATED);
			}
		}

		@Implementation
		public HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
			return null;
		}

		@Implementation
		public void removeAllActivities() {
			dispatchDestroy(true);
		}

		@Implementation
		public void dispatchDestroy(boolean finishing) {
			for (Record r : new ArrayList<>(records.values())) {
				destroy(r);
			}
			records.clear();
			state = DESTROYED;
		}
	}
}
