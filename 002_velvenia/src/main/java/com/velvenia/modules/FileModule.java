package com.velvenia.modules;

import com.google.inject.AbstractModule;

/**
 * Binds nothing: the classes this part uses are bound just in time.
 */
public class FileModule extends AbstractModule {}
