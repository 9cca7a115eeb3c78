/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.jaldano.parentTask.dialog;

public class UserEditDialog {
}
