/*
 * Handler that receives a response body as a JSON string.
 */
package com.jaldano.parentTask.net.asyncTask;

public interface NetIntf {
	void handle(String jsonStr);
}
