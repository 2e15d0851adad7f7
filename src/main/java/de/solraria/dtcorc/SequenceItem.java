/*
 * Abstract base for entries of a SequenceCollection, carrying only an Integer id.
 */
package de.solraria.dtcorc;

public abstract class SequenceItem
{	
	protected Integer id;
}
