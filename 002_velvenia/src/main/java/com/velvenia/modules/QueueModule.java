package com.velvenia.modules;

import com.google.inject.AbstractModule;

/**
 * Binds nothing: the classes this part uses are bound just in time.
 */
public class QueueModule extends AbstractModule {}
