package com.lorranix.tta.webservices;

import java.io.Serializable;

/**
 * One key/value pair of a mapped request. The value is a String, Boolean, Integer or an array of
 * them (see TTAItemSerializer).
 */
public class Item implements Serializable {

    private static final long serialVersionUID = 2214872396502217316L;

    private String m_Key;
    private Object m_Value;

    public Item() {
    }

    public Item(String key, Object value) {
        m_Key = key;
        m_Value = value;
    }

    public String getKey() {
        return m_Key;
    }

    public void setKey(String key) {
        m_Key = key;
    }

    public Object getValue() {
        return m_Value;
    }

    public void setValue(Object value) {
        m_Value = value;
    }
}
