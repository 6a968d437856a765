package com.ralnotro.taskmanager;

public final class BuildConfig {
	/**
	* Is Debug Build or not
	*/
    public static final boolean DEBUG = false;
}
