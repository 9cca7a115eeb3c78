/*
 * Callback that takes one Boolean flag, which can be null because it is boxed.
 */
package com.jaldano.parentTask.intf;

public interface RefExe2 {
	void exec(Boolean flag);
}
