/*
 * Looks up message text by key in a resource bundle loaded once when the class initializes, then
 * fills numbered placeholders through MessageFormat; each fixed-argument overload packs its values
 * into an array and delegates to the array form.
 */
package com.priteria.messages.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Утилитный класс для доступа к локализованным сообщениям
 */
public final class MessageBundle {

    /**
     * Loaded in the static initializer, so a missing bundle makes class initialization fail with
     * MissingResourceException.
     */
    protected static final ResourceBundle bundle =
            ResourceBundle.getBundle("com.sun.el.Messages");

    public static String getMessage(String resourceKey) {
        // Throws MissingResourceException when the key is absent.
        return bundle.getString(resourceKey);
    }

    public static String formatMessage(String key, Object val0) {
        return formatMessage(key, new Object[]{val0});
    }

    public static String formatMessage(
            String key,
            Object val0, Object val1) {
        return formatMessage(key, new Object[]{val0, val1});
    }

    public static String formatMessage(
            String key,
            Object val0, Object val1, Object val2) {
        return formatMessage(key, new Object[]{val0, val1, val2});
    }

    public static String formatMessage(
            String key,
            Object val0, Object val1, Object val2, Object val3) {
        return formatMessage(key, new Object[]{val0, val1, val2, val3});
    }

    public static String formatMessage(
            String key,
            Object val0, Object val1, Object val2, Object val3,
            Object val4) {
        return formatMessage(key, new Object[]{val0, val1, val2, val3, val4});
    }

    public static String formatMessage(String key, Object[] args) {
        // With pattern "{0} of {1}" and args "a", "b" this yields "a of b"; a placeholder with no
        // matching argument stays literal.
        return MessageFormat.format(getMessage(key), args);
    }
}
