package com.syvovik.client;

// Runnable that can also be run with an exception
interface RunnableWithException extends Runnable {
	void run(Exception e);
}
