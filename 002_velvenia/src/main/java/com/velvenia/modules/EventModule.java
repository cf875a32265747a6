/*
 * Registers both handlers into one Guice set of EventHandler, so whatever injects that set
 * receives SubmitDocumentsHandler and AbortDocumentHandler. A new handler needs its own addBinding
 * line here.
 */
package com.velvenia.modules;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.velvenia.event.EventHandler;
import com.velvenia.event.handler.AbortDocumentHandler;
import com.velvenia.event.handler.SubmitDocumentsHandler;

/**
 * Binds the handlers of the events the cloud sends.
 */
public class EventModule extends AbstractModule {
    @Override
    protected void configure() {
        Multibinder<EventHandler> handlers = Multibinder.newSetBinder(binder(), EventHandler.class);
        handlers.addBinding().to(SubmitDocumentsHandler.class);
        handlers.addBinding().to(AbortDocumentHandler.class);
    }
}
