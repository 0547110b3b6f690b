/*
 * Empty marker class with no members and no state.
 */
package com.teldabex.teacher;

public final class TeacherApplication_ComponentTreeDeps {
}
