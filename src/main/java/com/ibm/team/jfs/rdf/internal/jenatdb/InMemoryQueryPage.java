/*
 * A page view over results held in memory. It keeps only an offset and size into the shared
 * binding list, and both iteration and rendering read straight from that list.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.hp.hpl.jena.sparql.engine.binding.Binding;

import java.io.IOException;
import java.util.Iterator;

public class InMemoryQueryPage extends JenaQueryPage {

    InMemoryQueryResults	results;

    public InMemoryQueryPage(InMemoryQueryResults theResults, int theOffset, int theSize) {
        super(theOffset, theSize);
        results = theResults;
    }

    @Override
    public int getResultSize() {
        return results.allBindings.size();
    }

    public Iterator<Binding> iterator() {
        return new Iterator<Binding>() {
            int	current = 0;

            public boolean hasNext() {
                boolean hasNext = false;
                // Iteration stops at the page size or at the end of the whole list, whichever
                // comes first, so offset 20 and size 10 with 25 bindings yields 5 rows.
                if ( current < pageSize && offset+current < getResultSize()) {
                    hasNext = true;
                }
                return hasNext;
            }

            public Binding next() {
                Binding ret = results.allBindings.get(offset+current);
                current++;
                return ret;
            }

            public void remove() {
            }
        };
    }

    public void render(int rowNum, int size, SelectResultFeedWriter writer) throws IOException {
        // Row numbers start at rowNum*size, not at this page's offset, and each row's id is the
        // results' uuid followed by that number.
        int cnt = rowNum*size;
        for (Iterator<Binding> iter = this.iterator(); iter.hasNext(); ) {
            Binding binding = iter.next();
            writer.render(binding, cnt, results.uuid()+cnt );
            cnt++;
        }
    }
}
