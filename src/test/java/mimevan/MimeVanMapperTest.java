/*
 * Checks MimeVanMapper.getMeshVertexFromCell on cells whose qualifier is a mesh prefix followed by
 * an 8-byte node id and whose value holds x, y and z as three 8-byte doubles.
 */
package mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class MimeVanMapperTest
{
	private static MR_MeshPoint parse(String prefix,byte[] node_id)
	{
		byte[] xyz=Bytes.add(Bytes.toBytes(1.0),Bytes.toBytes(2.0),Bytes.toBytes(-3.0));
		KeyValue cell=new KeyValue(Bytes.toBytes("row"),Bytes.toBytes("M"),Bytes.add(Bytes.toBytes(prefix),node_id),xyz);
		return new MimeVanMapper().getMeshVertexFromCell(cell);
	}

	@Test
	public void nodeIdFollowsTheUnderscore()
	{
		assertEquals(new MR_MeshPoint(815,1.0,2.0,-3.0),parse("c000008_",Bytes.toBytes(815L)));
		// a mesh number of more than six digits moves the '_', which is then searched for
		assertEquals(new MR_MeshPoint(7,1.0,2.0,-3.0),parse("c1234567_",Bytes.toBytes(7L)));
	}

	@Test
	public void qualifiersThatDoNotParseGiveNull()
	{
		// Each qualifier breaks one part: no '_' before a 2-byte tail, a digit where the '_'
		// belongs, and a node id one byte short.
		assertNull(parse("c00001",new byte[2]));
		assertNull(parse("c0000010",Bytes.toBytes(7L)));
		assertNull(parse("c000001_",new byte[7]));
	}
}
