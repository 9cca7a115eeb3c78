// Stand-in for xUtils 2 (com.lidroid.xutils): @OnRadioGroupCheckedChange, a method ViewUtils sets as the RadioGroup.OnCheckedChangeListener of the views with these ids.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnRadioGroupCheckedChange {
	/**
	 * Has no parentId, unlike xUtils, so every id is looked up from the root view.
	 */
	int[] value();
}
