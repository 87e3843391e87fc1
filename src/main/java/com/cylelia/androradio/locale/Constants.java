/*
 * Holds the intent action names, extra keys and limits shared by the activities in this package.
 * RadioPicker and RadioStopper use the message key, the blurb key and the blurb length when they
 * build their result intents.
 */
package com.cylelia.androradio.locale;

final class Constants {

    /**
     * Because the constructor throws, the class cannot be created even through reflection.
     */
    private Constants() { throw new UnsupportedOperationException("Constants(): Cannot instantiate Constants"); }

    /**
     * In a final class, protected works as package access, since no subclass can exist.
     */
    protected static final String ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";

    protected static final String EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    protected static final String ACTION_HELP = "com.twofortyfouram.locale.intent.action.HELP";

    protected static final String ACTION_POKE_SERVICE = "com.twofortyfouram.locale.intent.action.POKE";
    
    protected static final String ACTION_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    
    protected static final String ACTION_START_LOCALE = "com.twofortyfouram.locale.intent.action.START_LOCALE";
    
    protected static final String EXTRA_STRING_HELP_URL = "com.twofortyfouram.locale.intent.extra.HELP_URL";
    
    protected static final String EXTRA_STRING_ACTION_FIRE = "com.twofortyfouram.locale.intent.extra.ACTION_FIRE";

    protected static final String INTENT_EXTRA_MESSAGE = "com.cylelia.androradio.extra.MESSAGE";
    
    protected static final int RESULT_REMOVE = 15;
    
    /**
     * Text longer than this is cut to its first 40 characters before it is stored as the blurb
     * extra.
     */
    protected static final int MAXIMUM_BLURB_LENGTH = 40;
}
