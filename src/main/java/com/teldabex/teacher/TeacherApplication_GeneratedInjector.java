/*
 * Declares the call the singleton component implements to inject TeacherApplication.
 */
package com.teldabex.teacher;

// Injector for com.teldabex.teacher.TeacherApplication
public interface TeacherApplication_GeneratedInjector {
  void injectTeacherApplication(TeacherApplication teacherApplication);
}
