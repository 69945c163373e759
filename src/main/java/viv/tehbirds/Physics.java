/*
 * Simulates the balls: timeStep moves every live particle by Verlet integration with gravity plus
 * a pull on the selected one, relaxes each link toward its rest length, then clamps particles to
 * the screen and separates overlaps through a grid of buckets. These passes also record up to two
 * same-colour neighbours per particle in contact0/contact1, which zombie reads to set and spread
 * the dead bit before clearing them. setScreenSize must run first, because it sets the radius
 * values and builds the grid. The spawn, remove and reset methods keep the live lists and counters
 * in step with the pools.
 */
package viv.tehbirds;

class Physics
{
	/**
	 * Source of group ids. Each split in satisfyConstraints adds two, so starting from 0 the first
	 * split writes 1 into p0's top byte and leaves the counter at 2.
	 */
	public int mNumFigures;

	// particle count
	int mNumParticles;
	
	// maximum amount of particle
	int mMaxParticles;
	
	float mScreenWidth;
	float mScreenHeight;

	// particles stuff
	float mParticleRadius;
	float mParticleSqrRadius;
	float mParticle2Radius;
	float mParticleSqr2Radius;

	// collision stuff
	class Bucket
	{
		float left, right, top, bottom;
		
		Particle headParticle; 
		
		Bucket north, east, south, west;
	}
	
	float mBucketInvSize;
	float mBucketSize;
	int mBucketsWidth;
	int mBucketsHeight;
	
	Bucket[] mBuckets;

	// head pointers
	Particle mParticleHead;
	int mNumConstraints;
	Constraint mConstraintHead;
	
	Particle mSelectedParticle;

	float mAccelerationX;
	float mAccelerationY;
	
	// collision stuff
	private void setupBucket()
	{
		// The bucket side is two diameters and the counts round up: width 480 with radius 10 gives
		// a side of 40 and (480+39)/40 = 12 columns.
		mBucketSize = mParticleRadius * 4;
		mBucketInvSize = 1.0f / mBucketSize;
		mBucketsWidth = (int)(mScreenWidth + mBucketSize - 1) / (int)(mBucketSize);
		mBucketsHeight = (int)(mScreenHeight + mBucketSize - 1) / (int)(mBucketSize);

		mBuckets = new Bucket[mBucketsWidth * mBucketsHeight];
		
		for(int i = 0; i<mBuckets.length; i++)
			mBuckets[i] = new Bucket();
		
		Bucket b;
		for(int y = 0; y<mBucketsHeight; y++)
			for(int x = 0; x<mBucketsWidth; x++)
			{
				b = mBuckets[mBucketsWidth*y + x];
				
				b.top = y * mBucketSize;
				b.left = x * mBucketSize;

				b.bottom = b.top + mBucketSize;
				b.right = b.left + mBucketSize;

				// Neighbours are null along the grid edges, and collision checks for null before
				// using them.
				b.north = (y > 0) ? mBuckets[(y-1)*mBucketsWidth + x] : null;
				b.east = (x < mBucketsWidth-1) ? mBuckets[mBucketsWidth*y + (x+1)] : null;
				b.south = (y < mBucketsHeight-1) ? mBuckets[(y+1)*mBucketsWidth + x] : null;
				b.west = (x > 0) ? mBuckets[mBucketsWidth*y + (x-1)] : null;
			}
	}
	
	public void setScreenSize(float width, float height, float radius)
	{
		mScreenWidth = width;
		mScreenHeight = height;
		
		mParticleRadius = radius;
		mParticle2Radius = 2*mParticleRadius;
		mParticleSqrRadius = mParticleRadius * mParticleRadius;
		mParticleSqr2Radius = mParticle2Radius * mParticle2Radius;

		setupBucket();
		
		// maximum amount of particles
		mMaxParticles = (int)(mScreenWidth / mParticle2Radius * ((mScreenHeight - mParticle2Radius) / mParticle2Radius));
	}
	
	private void verlet(float dt)
	{
		float tmpx, tmpy;		
		Particle p;
		
		float dtSqr = dt * dt;
		// Gravity is one screen height per second squared, applied as a displacement: height 800
		// with dt 0.016 adds about 0.2 px per step.
		float GRAVITY = mScreenHeight * dtSqr;
		
		for(p = mParticleHead; p != null; p = p.next)
		{
			tmpx = p.x;
			tmpy = p.y;
			
			// The displacement from the last step carries over as velocity.
			p.x += p.x - p.oldx;
			p.y += (p.y - p.oldy) + GRAVITY;
			
			if(p == mSelectedParticle)
			{
				// Only the dragged particle receives the pull that moveParticle sets.
				p.x += mAccelerationX * dtSqr;
				p.y += mAccelerationY * dtSqr;
			}
			
			p.oldx = tmpx;
			p.oldy = tmpy;
		}
	}

	private void satisfyConstraints()
	{
		// This is compared with squared rest lengths, so it marks links longer than about 1.19
		// diameters (the square root of 1.41).
		float MAX_LENGTH = 1.41f * mParticleSqr2Radius;
		
		float dx, dy, d;
		Particle p0, p1;
		
		Constraint c, next;
		c = mConstraintHead;
		while(c != null)
		{
			next = c.next;

			p0 = c.first;
			p1 = c.second;
			
			// delete the constraint if the two particles
			// are not attached
			if(p0.numConstraintsOrScore == 1 && p1.numConstraintsOrScore == 1 && c.sqrLength > MAX_LENGTH)
			{
				// A long link whose two ends have no other links is dropped, and p0 gets a new
				// group id in its top byte, which changes which particles it collides with.
				mNumFigures += 1;
				p0.flags = (p0.flags & ~Particle.COLLISION_MASK) | (mNumFigures++ << 24);

				p0.numConstraintsOrScore--;
				p1.numConstraintsOrScore--;

				mConstraintHead = Constraint.remove(mConstraintHead, c);
				Constraint.free(c);
				mNumConstraints--;
				c = next;
				continue;
			}
			
			dx = p1.x - p0.x;
			dy = p1.y - p0.y;
			// A correction without a square root: d is 0 at the rest length, negative when the
			// link is stretched and positive when it is squeezed. At three times the squared rest
			// length, d = 0.25 − 0.5 = −0.25, so each end moves a quarter of the gap toward the
			// other.
			d = c.sqrLength  / (dx*dx + dy*dy + c.sqrLength) - 0.5f;
			dx *= d;
			dy *= d;
			
			p0.x -= dx;
			p0.y -= dy;
			p1.x += dx;
			p1.y += dy;

			// find collisions
			if(c.sqrLength < MAX_LENGTH)
			{
				// Only short links whose ends share a colour count as contacts; a second contact
				// fills contact1 and replaces any earlier value there.
				if((p0.flags & Particle.COLOR_MASK) == (p1.flags & Particle.COLOR_MASK))
				{
					// same color
					if(p0.contact0 == null)
						p0.contact0 = p1;
					else
						p0.contact1 = p1;
					
					if(p1.contact0 == null)
						p1.contact0 = p0;
					else
						p1.contact1 = p0;
				}
			}
			
			c = next;
		}
	}
	
	/**
	 * Pushes p1 and each overlapping particle in the bucket apart by equal amounts. p1 shares its
	 * own group byte, so it is skipped in its own bucket. Particles in the same bucket meet from
	 * both sides, so each such pair is handled twice per pass.
	 */
	private void bucketVersusParticle(Bucket bucket, Particle p1)
	{
		Particle p0;
		float dx, dy, sqrDistance;

		for(p0 = bucket.headParticle; p0 != null; p0 = p0.nextInBucket)
		{			
			if((p0.flags & Particle.COLLISION_MASK) != (p1.flags & Particle.COLLISION_MASK))
			{
				dx = p1.x - p0.x;
				dy = p1.y - p0.y;
				sqrDistance = dx*dx + dy*dy;
				
				if(sqrDistance < mParticleSqr2Radius)
				{
					// An approximate split without a square root: radius 10 (4r² = 400) and a
					// squared distance of 300 give d ≈ 0.083, which moves each particle about 1.44
					// px and widens the gap from about 17.3 to 20.2.
					float d = (mParticleSqr2Radius - sqrDistance) / sqrDistance * 0.25f;
					
					dx *= d;
					dy *= d;
					
					p1.x += dx;
					p1.y += dy;
					p0.x -= dx;
					p0.y -= dy;
					
					// find collisions
					if((p0.flags & Particle.COLOR_MASK) == (p1.flags & Particle.COLOR_MASK))
					{
						// same color
						if(p0.contact0 == null)
							p0.contact0 = p1;
						else if(p0.contact1 == null)
						{
							// Pairs are met twice, so this check stops contact1 from repeating
							// contact0.
							if(p0.contact0 != p1)
								p0.contact1 = p1;
						}
						
						if(p1.contact0 == null)
							p1.contact0 = p0;
						else if(p1.contact1 == null)
						{
							if(p1.contact0 != p0)
								p1.contact1 = p0;
						}
					}
				}
			}
		}
	}
	
	private void collision()
	{
		// reset buckets
		for(Bucket b : mBuckets)
			b.headParticle = null;
		
		float xmin = mParticleRadius;
		float xmax = mScreenWidth - mParticleRadius;
		// half a screen height above the top to avoid to see particles appear
		float ymin = -mScreenHeight * 0.5f;
		float ymax = mScreenHeight - mParticle2Radius;

		// fill buckets
		Particle p;
		int x, y, index;
		Bucket b;
		for(p = mParticleHead; p != null; p = p.next)
		{			
			// keep particles inside the screen
			p.x = Math.max(xmin, Math.min(p.x, xmax));
			p.y = Math.max(ymin, Math.min(p.y, ymax));
			
			// Truncation puts y values between minus one bucket and 0 into row 0; anything higher
			// gives a negative index, so those particles skip collision for this step.
			x = (int)(p.x * mBucketInvSize);
			y = (int)(p.y * mBucketInvSize);
			
			index = mBucketsWidth*y + x;
			
			// asserting the bucket is inside the screen boundaries
			if(index >= 0 && index < mBuckets.length)
			{
				b = mBuckets[mBucketsWidth*y + x];
				p.nextInBucket = b.headParticle;
				b.headParticle = p;
			}
		}
		
		// check for collisions
		for(Bucket bucket : mBuckets)
			for(p = bucket.headParticle; p != null; p = p.nextInBucket)
			{
				bucketVersusParticle(bucket, p);
				
				boolean hasNorth = false;
				boolean hasSouth = false;
				
				// A neighbour is searched only when the particle's circle crosses that edge, and a
				// diagonal only when both adjoining edges are crossed. Overlap needs centres
				// within two radii, so one of the pair lies within a radius of the shared edge and
				// finds the other from its own side.
				if(bucket.north != null && bucket.top > p.y - mParticleRadius)
				{
					hasNorth = true;
					bucketVersusParticle(bucket.north, p);
				}
				if(bucket.south != null && bucket.bottom < p.y + mParticleRadius)
				{				
					hasSouth = true;
					bucketVersusParticle(bucket.south, p);
				}
				
				if(bucket.west != null && bucket.left > p.x - mParticleRadius)
				{
					bucketVersusParticle(bucket.west, p);
					
					if(hasNorth)
						bucketVersusParticle(bucket.north.west, p);
					if(hasSouth)
						bucketVersusParticle(bucket.south.west, p);
				}

				if(bucket.east != null && bucket.right < p.x + mParticleRadius)
				{
					bucketVersusParticle(bucket.east, p);
					
					if(hasNorth)
						bucketVersusParticle(bucket.north.east, p);
					if(hasSouth)
						bucketVersusParticle(bucket.south.east, p);
				}
			}
	}
	
	/**
	 * Marks a particle dead when it has two same-colour contacts or touches a dead one, then
	 * spreads the mark to its contacts, setting time only when the bit is first set. In a
	 * single-colour chain A–B–C, B has both contacts and marks A and C. The pass runs once in list
	 * order, so a mark can travel further when later particles see it.
	 */
	public void zombie(int gameTime)
	{
		Particle p, c0, c1;
		for(p = mParticleHead; p != null; p = p.next)
		{
			c0 = p.contact0;
			c1 = p.contact1;

			if((p.flags & Particle.DEAD_MASK) != 0 ||
					(c0 != null && c1 != null) ||
					(c0 != null && (c0.flags & Particle.DEAD_MASK) != 0) ||
					(c1 != null && (c1.flags & Particle.DEAD_MASK) != 0))
			{
				if((p.flags & Particle.DEAD_MASK) == 0)
				{
					p.flags |= Particle.DEAD_MASK;
					p.time = gameTime;
				}
				// propagate dead bit
				if(c0 != null && (c0.flags & Particle.DEAD_MASK) == 0)
				{
					c0.flags |= Particle.DEAD_MASK;
					c0.time = gameTime;
				}
				if(c1 != null && (c1.flags & Particle.DEAD_MASK) == 0)
				{
					c1.flags |= Particle.DEAD_MASK;
					c1.time = gameTime;
				}
			}
			
			p.contact1 = p.contact0 = null;
		}
	}
	
	public void timeStep(float dt)
	{
		// order important
		verlet(dt);
		satisfyConstraints();
		collision();
	}
	
	public void moveParticle(Particle p, float x, float y)
	{
		float dx = x - p.x;
		float dy = y - p.y;
    	// Fixed magnitude of 400 radii toward the target whatever the distance; a finger already on
    	// the particle's centre gives no pull.
    	float sqrDistance = dx*dx + dy*dy;
    	float invsqrtf = sqrDistance > 0 ? 1.0f / (float)Math.sqrt(sqrDistance) : 0;
    	float len = invsqrtf * mParticleRadius * 400;
    	
    	mAccelerationX = dx * len;
    	mAccelerationY = dy * len;
	}
	
	public Particle spawnParticle(float x, float y, int color)
	{
		mNumParticles++;
		
		Particle particle = Particle.alloc();
		mParticleHead = Particle.push(mParticleHead, particle);

		// Matching old and new positions give zero starting velocity, and flags holds only the
		// colour, so the group byte and state bits start at 0.
		particle.oldx = particle.x = x;
		particle.oldy = particle.y = y;
		particle.flags = color;
		
		return particle;
	}
	
	public Constraint spawnConstraint(Particle p0, Particle p1)
	{
		mNumConstraints++;

		Constraint c = Constraint.alloc();
		mConstraintHead = Constraint.push(mConstraintHead, c);

		p0.numConstraintsOrScore++;
		p1.numConstraintsOrScore++;
		c.first = p0;
		c.second = p1;

		float dx = p1.x - p0.x;
		float dy = p1.y - p0.y;
		
		// The rest length is the distance between the particles when the link is created.
		c.sqrLength = dx*dx + dy*dy;
		
		return c;
	}

	/**
	 * Unlinks p from the live list and drops every link that touches it, lowering the link count
	 * on both ends of each.
	 */
	public void removeParticle(Particle p)
	{
		// list all constraints with this particle &&
		// remove those constraints properly
		Constraint c, next;
		mParticleHead = Particle.remove(mParticleHead, p);
		for(c = mConstraintHead; c != null; c = next)
		{
			next = c.next;

			if(c.first == p || c.second == p)
			{
				c.first.numConstraintsOrScore--;
				c.second.numConstraintsOrScore--;
				mConstraintHead = Constraint.remove(mConstraintHead, c);
				Constraint.free(c);
				mNumConstraints--;
			}
		}
		mNumParticles--;
	}

	/**
	 * Returns the first particle in list order whose centre lies within one radius of the point,
	 * or null if there is none.
	 */
	public Particle getNearestParticle(float sx, float sy)
	{
		float x, y;
		for(Particle p = mParticleHead; p != null; p = p.next)
		{
			x = sx-p.x;
			y = sy-p.y;
			
			if(x*x + y*y < mParticleSqrRadius)
				return p;
		}
		
		return null;
	}

	public float getParticleRadius()
	{ 
		return mParticleRadius; 
	}

	public boolean reachLimit()
	{ 
		return mNumParticles > mMaxParticles; 
	}
	
	public int numParticles()
	{ 
		return mNumParticles; 
	}
	
	public Particle getParticleHead()
	{ 
		return mParticleHead; 
	}
	
	public int numConstraints()
	{ 
		return mNumConstraints; 
	}
	
	public Constraint getConstraintHead()
	{ 
		return mConstraintHead; 
	}
	
	/**
	 * Returns all live particles and links to their pools and clears the figure count and
	 * selection state.
	 */
	public void reset()
	{
		mNumFigures = 0;
		mSelectableMask = 0;
		mSelectedParticle = null;
		
		Particle.freeList(mParticleHead);
		mNumParticles = 0;
		mParticleHead = null;
		
		Constraint.freeList(mConstraintHead);
		mNumConstraints = 0;
		mConstraintHead = null;
	}
	
	public int mSelectableMask;
}
