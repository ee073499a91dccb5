/*
 * Declares an empty final class with no members or behavior of its own.
 */
package com.priveno.chat;

public final class PrivenoApp_ComponentTreeDeps {
}
