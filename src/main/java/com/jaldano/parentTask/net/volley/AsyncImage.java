/*
 * An empty class with no fields or methods.
 */
package com.jaldano.parentTask.net.volley;

public class AsyncImage {
}
