package com.ralveto.appshared.web;

/**
 * A login or sync call that the screens and the ORM run in the background.
 */
public abstract class SyncJob implements Runnable {
}
