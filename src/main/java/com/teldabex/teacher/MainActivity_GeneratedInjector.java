/*
 * Declares the call the activity component implements to fill MainActivity's injected fields.
 */
package com.teldabex.teacher;

// Injector for com.teldabex.teacher.MainActivity
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
