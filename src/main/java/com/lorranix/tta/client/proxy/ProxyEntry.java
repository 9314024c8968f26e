package com.lorranix.tta.client.proxy;

/**
 * Contains one parsed dateRange argument, comprising a Calendar field and its value.
 * 
 */
class ProxyEntry
{
    private ProxyFinderApplet proxyReference;
    /** The Calendar field: Calendar.DATE, Calendar.MONTH or Calendar.YEAR. */
    public int calendarField;
    /** The value of that field. */
    public int value;

    /**
     * Creates a ProxyEntry from the nominated Calendar field and value.
     * 
     * @param proxyReference the reference to the proxy
     * @param field the Calendar field
     * @param fieldValue the value
     */
    ProxyEntry(ProxyFinderApplet proxyReference, int field, int fieldValue)
    {
        // The constructor stores its arguments as given, with no range check on field or value.
        this.proxyReference = proxyReference;
        calendarField = field;
        value = fieldValue;
    }
}
