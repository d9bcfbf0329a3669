package com.talrivex.walkithll;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
