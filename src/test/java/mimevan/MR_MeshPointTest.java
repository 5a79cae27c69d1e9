/*
 * Checks that toString of MR_MeshPoint gives 64 lowercase hex digits that fromString reads back
 * into an equal point, and that fromString refuses malformed lines.
 */
package mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MR_MeshPointTest
{
	@Test
	public void textFormIsReadBack()
	{
		MR_MeshPoint point=new MR_MeshPoint(-815,1.5,-2.25,1e300);
		String line=point.toString();
		assertTrue(line.matches("[0-9a-f]{64}"));

		MR_MeshPoint read=new MR_MeshPoint();
		assertTrue(read.fromString(line));
		assertEquals(point,read);
		assertEquals(line,read.toString());
	}

	@Test
	public void malformedLinesAreRefused()
	{
		String line=new MR_MeshPoint(1,2,3,4).toString();
		MR_MeshPoint read=new MR_MeshPoint();
		assertFalse(read.fromString(line.substring(1)));
		// The length is right at 64 characters, but 'g' is not a hex digit, so the digit loop
		// refuses the line.
		assertFalse(read.fromString(line.substring(1)+"g"));
		assertFalse(read.fromString(line+" 1"));
	}
}
