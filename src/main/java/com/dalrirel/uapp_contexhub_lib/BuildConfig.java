package com.dalrirel.uapp_contexhub_lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
