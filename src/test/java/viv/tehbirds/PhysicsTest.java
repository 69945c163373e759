/*
 * Drives Physics directly, with no Android host, on a fixed screen set before each test and reset
 * after it. Birds are spawned with their figure in bits 24 and up of one int and their colour in
 * the bits below, then one step runs a 0.01 time step followed by zombie(0). The assertions read
 * the dead and collision bits of the flags, constraint counts and the pooled Particle and
 * Constraint objects.
 */
package viv.tehbirds;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Physics' rules, on a 320 x 470 screen with the medium-density radius. */
public class PhysicsTest {

	/**
	 * Worked numbers for the limit test: 2R = 53.2, so 320 / 53.2 gives about 6.02 across and (470
	 * - 53.2) / 53.2 gives about 7.83 rows.
	 */
	static final float R = 26.6f;
	static final int DEAD = Particle.DEAD_MASK;

	final Physics physics = new Physics();

	@Before
	public void screen() {
		physics.setScreenSize(320, 470, R);
	}

	@After
	public void giveBackPools() {
		physics.reset();
	}

	Particle bird(float x, float y, int figure, int colour) {
		// Figure values up to 47 are used, all well within the top byte.
		return physics.spawnParticle(x, y, figure << 24 | colour);
	}

	void step() {
		// Every test reads the state after both calls, never between them.
		physics.timeStep(0.01f);
		physics.zombie(0);
	}

	@Test
	public void twoOfItsColourKillAndDeathSpreadsToSameColourContacts() {
		// Birds 50 apart at y 400 overlap their neighbours, since 50 < 2R = 53.2. pairA and pairB,
		// the only colour 1 birds, stay alive; the three colour 4 birds in a row all die.
		Particle pairA = bird(40, 400, 1, 1), pairB = bird(90, 400, 2, 1);
		Particle other = bird(140, 400, 3, 3), dead = bird(190, 400, 4, 2), spread = bird(240, 400, 5, 2);
		// The dead bird is marked by hand; spread, of its colour and touching it, must die too.
		dead.flags |= DEAD;
		Particle left = bird(100, 200, 6, 4), middle = bird(150, 200, 7, 4), right = bird(200, 200, 8, 4);
		step();
		assertEquals(0, (pairA.flags | pairB.flags | other.flags) & DEAD);
		assertNotEquals(0, spread.flags & DEAD);
		assertNotEquals(0, left.flags & middle.flags & right.flags & DEAD);
	}

	@Test
	public void birdsOfOneFigureDontCollide() {
		// p and q share figure 1 and stay 10 apart after a step, while r and s, of figures 2 and
		// 3, are pushed further apart.
		Particle p = bird(100, 300, 1, 1), q = bird(110, 300, 1, 2);
		Particle r = bird(200, 100, 2, 1), s = bird(210, 100, 3, 2);
		step();
		assertEquals(10, q.x - p.x, 0.01f);
		assertTrue(s.x - r.x > 10);
	}

	@Test
	public void lineLosingItsMiddleDropsItsConstraintsAndSplits() {
		// d = 2R, so the birds of each figure just touch.
		float d = 2 * R;
		// Three birds in a vertical line, joined top-middle, middle-bottom and bottom-top; the
		// last constraint spans 2d.
		Particle top = bird(160, 100, 1, 1), middle = bird(160, 100 + d, 1, 2), bottom = bird(160, 100 + 2 * d, 1, 3);
		physics.spawnConstraint(top, middle);
		physics.spawnConstraint(middle, bottom);
		physics.spawnConstraint(bottom, top);
		Particle u = bird(60, 100, 2, 1), v = bird(60, 100 + d, 2, 2);
		physics.spawnConstraint(u, v);
		physics.mNumFigures = 3;
		step();
		// The step keeps all four constraints: three for the line and one for u and v.
		assertEquals(4, physics.numConstraints());
		// Removing the middle bird takes its two constraints with it, so top and bottom each keep
		// only the one between them.
		physics.removeParticle(middle);
		assertEquals(2, physics.numConstraints());
		assertEquals(1, top.numConstraintsOrScore);
		assertEquals(1, bottom.numConstraintsOrScore);
		step();
		// The stretched constraint between the ends goes, the short pair's stays.
		assertEquals(1, physics.numConstraints());
		assertSame(u, physics.getConstraintHead().first);
		// Once the long constraint has gone, the two ends no longer carry the same collision bits.
		assertNotEquals(top.flags & Particle.COLLISION_MASK, bottom.flags & Particle.COLLISION_MASK);
	}

	@Test
	public void limitIsReachedPastWhatTheScreenHolds() {
		// 320 / 2r birds across times (470 - 2r) / 2r rows: 47.
		for (int i = 0; i < 47; i++)
			bird(100, -100, i, 0);
		assertFalse(physics.reachLimit());
		bird(100, -100, 47, 0);
		assertTrue(physics.reachLimit());
	}

	@Test
	public void recycledParticlesAndConstraintsComeBackReset() {
		// Fields are set before the free so that the reset after alloc can be seen.
		Particle p = Particle.alloc();
		p.x = p.oldy = 5;
		p.flags = p.time = p.numConstraintsOrScore = p.iy = 7;
		p.contact1 = p.nextInBucket = p;
		Particle.free(p);
		Particle q = Particle.alloc();
		// Freeing one particle and allocating again hands back that same object.
		assertSame(p, q);
		// Every field set above must read zero again, and both links must be null.
		assertEquals(0, q.x + q.oldy + q.flags + q.time + q.numConstraintsOrScore + q.iy, 0);
		assertNull(q.contact1);
		assertNull(q.nextInBucket);
		Particle.free(q);

		Constraint c = Constraint.alloc();
		c.first = p;
		c.sqrLength = 2;
		Constraint.free(c);
		// Constraints recycle the same way: the same object returns with first cleared and
		// sqrLength zero.
		Constraint e = Constraint.alloc();
		assertSame(c, e);
		assertNull(e.first);
		assertEquals(0, e.sqrLength, 0);
		Constraint.free(e);
	}
}
