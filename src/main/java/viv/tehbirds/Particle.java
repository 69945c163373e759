/*
 * Ball moved by Verlet steps, with its velocity implied by the gap between its current and
 * previous position. Instances come from a fixed pool of 96 built in the static block: alloc takes
 * the pool head and zeroes every field, and free pushes one back. The prev/next fields chain
 * either the pool or the caller's live list, with push and remove returning the head to keep.
 */
package viv.tehbirds;

//verlet integration
@SuppressWarnings("unused")
class Particle
{
	float x, y;
	float oldx, oldy;
	int ix, iy;

	// color : low 4 bits
	int flags;
	/**
	 * The top byte is a group id; Physics only pushes apart particles whose group bytes differ.
	 */
	static final int COLLISION_MASK = 0xff000000;
	static final int DEAD_MASK = 0x00800000;
	static final int COLOR_MASK = 0x0000000f;
	static final int MOVE_MASK = 0x00400000;
	static final int BLINK_MASK = 0x00200000;

	int time;
	
	// within a constraint: number of connections
	// alone (single particle): score
	int numConstraintsOrScore; 
	
	// collision information
	Particle contact0, contact1; // same color
	
	/**
	 * Chain through one Physics bucket, rebuilt on every collision pass.
	 */
	Particle nextInBucket; // next in the spatial hashing
	
	// doubly linked list
	Particle prev, next;
	
	// next free item
	private static Particle mHeapHead;
	private static final int MAX_HEAP = 96;

	static Particle push(Particle head, Particle p)
	{
		p.prev = null;
		
		if(head != null)
			head.prev = p;
		
		p.next = head;
		return p;
	}
	
	static Particle remove(Particle head, Particle p)
	{
		if(p.prev != null)
			p.prev.next = p.next;
		else
			head = p.next;
		
		if(p.next != null)
			p.next.prev = p.prev;
		
		return head;
	}
	
	static
	{
		mHeapHead = null;

		for(int i = 0; i<MAX_HEAP; i++)
			mHeapHead = push(mHeapHead, new Particle());
	}

	static Particle alloc()
	{
		Particle p = mHeapHead;
		mHeapHead = remove(mHeapHead, mHeapHead);

		p.contact1 = null;
		p.contact0 = null;
		p.nextInBucket = null;
		p.next = null;
		p.prev = null;
		
		p.y = p.x = p.oldy = p.oldx = 0;
		p.numConstraintsOrScore = 0;
		p.time = 0;
		p.flags = p.ix = p.iy = 0;
		
		return p;
	}
	
	static void free(Particle p)
	{
		mHeapHead = push(mHeapHead, p);
	}
	
	static void freeList(Particle p)
	{
		Particle next;
		while(p != null)
		{
			// Read before free, since push overwrites p.next.
			next = p.next;
			free(p);
			p = next;
		}
	}	
}
