/*
 * Abstract base for a store of SequenceItem objects that subclasses hold in items and expose by
 * iteration, id lookup or name lookup.
 */
package de.solraria.dtcorc;

import java.util.AbstractCollection;
import java.util.Iterator;

public abstract class SequenceCollection
{
	protected AbstractCollection<SequenceItem> items;

	public abstract Iterator<SequenceItem> iterator();

	public abstract SequenceItem findById(Integer id);

	public abstract boolean hasItems();
	
	public abstract SequenceItem findByName(String name);
}
