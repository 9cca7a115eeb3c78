// Stand-in for xUtils 2 (com.lidroid.xutils): ViewUtils, binding @ContentView, @ViewInject fields and event-annotated methods by reflection.
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnLongClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ViewUtils {
	private static final String TAG = "ViewUtils";

	private ViewUtils() {
	}

	public static void inject(Activity activity) {
		ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
		if (contentView != null) {
			activity.setContentView(contentView.value());
		}
		injectObject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(Object handler, View view) {
		injectObject(handler, view);
	}

	private static void injectObject(Object handler, View root) {
		Class<?> type = handler.getClass();
		for (Field field : type.getDeclaredFields()) {
			ViewInject viewInject = field.getAnnotation(ViewInject.class);
			if (viewInject == null) {
				continue;
			}
			View view = findView(root, viewInject.value(), viewInject.parentId());
			if (view == null) {
				continue;
			}
			try {
				field.setAccessible(true);
				field.set(handler, view);
			} catch (Exception e) {
				Log.e(TAG, "cannot inject " + type.getName() + "." + field.getName(), e);
			}
		}
		for (Method method : type.getDeclaredMethods()) {
			for (Annotation annotation : method.getAnnotations()) {
				if (annotation instanceof OnClick) {
					bind(handler, method, root, ((OnClick) annotation).value(), "setOnClickListener",
							View.OnClickListener.class);
				} else if (annotation instanceof OnLongClick) {
					bind(handler, method, root, ((OnLongClick) annotation).value(), "setOnLongClickListener",
							View.OnLongClickListener.class);
				} else if (annotation instanceof OnItemClick) {
					bind(handler, method, root, ((OnItemClick) annotation).value(), "setOnItemClickListener",
							AdapterView.OnItemClickListener.class);
				} else if (annotation instanceof OnCompoundButtonCheckedChange) {
					bind(handler, method, root, ((OnCompoundButtonCheckedChange) annotation).value(),
							"setOnCheckedChangeListener", CompoundButton.OnCheckedChangeListener.class);
				} else if (annotation instanceof OnRadioGroupCheckedChange) {
					bind(handler, method, root, ((OnRadioGroupCheckedChange) annotation).value(),
							"setOnCheckedChangeListener", RadioGroup.OnCheckedChangeListener.class);
				}
			}
		}
	}

	private static View findView(View root, int id, int parentId) {
		if (parentId != 0) {
			View parent = root.findViewById(parentId);
			return parent == null ? null : parent.findViewById(id);
		}
		return root.findViewById(id);
	}

	private static void bind(Object handler, Method method, View root, int[] ids, String setterName,
			Class<?> listenerType) {
		method.setAccessible(true);
		Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] { listenerType },
				new HandlerInvoker(handler, method));
		for (int id : ids) {
			View view = root.findViewById(id);
			if (view == null) {
				continue;
			}
			try {
				// Found on the view's own class, so widgets such as PullToRefreshListView that forward the
				// setter to an inner view are bound too.
				view.getClass().getMethod(setterName, listenerType).invoke(view, listener);
			} catch (Exception e) {
				Log.e(TAG, "cannot bind " + handler.getClass().getName() + "." + method.getName(), e);
			}
		}
	}

	private static class HandlerInvoker implements InvocationHandler {
		private final Object handler;
		private final Method method;

		HandlerInvoker(Object handler, Method method) {
			this.handler = handler;
			this.method = method;
		}

		@Override
		public Object invoke(Object proxy, Method listenerMethod, Object[] args) throws Throwable {
			// equals, hashCode and toString are answered here without calling the handler; the
			// xUtils proxy has no such branch.
			if (listenerMethod.getDeclaringClass() == Object.class) {
				String name = listenerMethod.getName();
				if ("equals".equals(name)) {
					return proxy == args[0];
				} else if ("hashCode".equals(name)) {
					return System.identityHashCode(proxy);
				}
				return handler.getClass().getName() + "." + method.getName();
			}
			Object result;
			try {
				// A handler declared without parameters is called with none.
				if (method.getParameterTypes().length == 0) {
					result = method.invoke(handler);
				} else {
					result = method.invoke(handler, args);
				}
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			// A handler that returns nothing answers false to a boolean callback such as
			// onLongClick; in xUtils the proxy returns null there, and Java then throws a
			// NullPointerException for the primitive return.
			if (result == null && listenerMethod.getReturnType() == boolean.class) {
				return Boolean.FALSE;
			}
			return result;
		}
	}
}
