package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
 * This abstract class represents a reference to some text, character or other
 * entity. this is needed to allow escaped character to be represented by
 * Node classes.
 */
public abstract class Reference extends Node 
{
}
