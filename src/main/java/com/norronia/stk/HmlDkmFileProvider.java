/*
 * Declares a FileProvider subclass that adds no behavior of its own.
 */
package com.norronia.stk;

import androidx.core.content.FileProvider;

public class HmlDkmFileProvider extends FileProvider {
}
