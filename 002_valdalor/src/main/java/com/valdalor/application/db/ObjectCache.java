package com.valdalor.application.db;

/**
 * The cache of objects that correspond to entities in the database. Procedures tell it which
 * objects they invalidated; this code base keeps no objects in it.
 */
public class ObjectCache
{
}
// end class ObjectCache
