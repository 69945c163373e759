/*
 * Link between two particles with its squared rest length, taken from a fixed pool of 144 built in
 * the static block: alloc takes the pool head and clears it, and free pushes one back. The same
 * prev/next fields chain either the pool or the caller's live list, and push and remove return the
 * head the caller must store.
 */
package viv.tehbirds;

@SuppressWarnings("unused")
class Constraint
{
	Particle first;
	Particle second;
	float sqrLength;

	// doubly linked list
	Constraint prev, next;

	// next free item
	private static Constraint mHeapHead;
	private static final int MAX_HEAP = 144;

	static Constraint push(Constraint head, Constraint c)
	{
		c.prev = null;
		
		if(head != null)
			head.prev = c;
		
		c.next = head;
		return c;
	}
	
	static Constraint remove(Constraint head, Constraint c)
	{
		if(c.prev != null)
			c.prev.next = c.next;
		else
			head = c.next;
		
		if(c.next != null)
			c.next.prev = c.prev;
		
		return head;
	}
	
	static
	{
		mHeapHead = null;

		for(int i = 0; i<MAX_HEAP; i++)
			mHeapHead = push(mHeapHead, new Constraint());
	}

	static Constraint alloc()
	{
		Constraint c = mHeapHead;
		mHeapHead = remove(mHeapHead, mHeapHead);

		c.next = null;
		c.prev = null;
		
		c.second = null;
		c.first = null;
		c.sqrLength = 0;
				
		return c;
	}
	
	static void free(Constraint c)
	{
		mHeapHead = push(mHeapHead, c);
	}
	
	static void freeList(Constraint c)
	{
		Constraint next;
		while(c != null)
		{
			// Read before free, since push overwrites c.next with the pool head.
			next = c.next;
			free(c);
			c = next;
		}
	}
}
