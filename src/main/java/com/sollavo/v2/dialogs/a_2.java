/*
 * Declares an empty final class with no members or behaviour.
 */
package com.sollavo.v2.dialogs;

public final class a_2 {
}
