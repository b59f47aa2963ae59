/*
 * Declares a contract of two no-argument methods, start and stop, neither returning a value.
 */
package app.graphic;

public interface Lifecycle { void start(); void stop(); }
