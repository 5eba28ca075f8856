package cz.seldezo.backgroundpower;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
