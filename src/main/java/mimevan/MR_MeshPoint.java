package mimevan;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.io.WritableComparable;

public class MR_MeshPoint implements WritableComparable<MR_MeshPoint>
{
	long node_id;
	double x, y, z;

	public MR_MeshPoint()
	{
	}

	public MR_MeshPoint(long node_id,double x,double y,double z)
	{
		this.node_id=node_id;
		this.x=x;
		this.y=y;
		this.z=z;
	}

	@Override
	public void write(DataOutput out) throws IOException
	{
		out.writeLong(node_id);
		out.writeDouble(x);
		out.writeDouble(y);
		out.writeDouble(z);
	}

	@Override
	public void readFields(DataInput in) throws IOException
	{
		node_id=in.readLong();
		x=in.readDouble();
		y=in.readDouble();
		z=in.readDouble();
	}

	/**
	 * Orders by node id, then x, y and z, so that repeated points meet in one reducer call.
	 */
	@Override
	public int compareTo(MR_MeshPoint other)
	{
		int cmp=Long.compare(node_id,other.node_id);
		if(cmp==0)
		{
			cmp=Double.compare(x,other.x);
		}
		if(cmp==0)
		{
			cmp=Double.compare(y,other.y);
		}
		if(cmp==0)
		{
			cmp=Double.compare(z,other.z);
		}
		return cmp;
	}

	@Override
	public boolean equals(Object other)
	{
		return (other instanceof MR_MeshPoint) && compareTo((MR_MeshPoint)other)==0;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(node_id)*31+Double.hashCode(x)*17+Double.hashCode(y)*7+Double.hashCode(z);
	}

	/**
	 * The text form is the 8-byte node id and the three 8-byte doubles in hexadecimal: 64
	 * lowercase digits.
	 */
	@Override
	public String toString()
	{
		return MimeVan.toHexString(ByteBuffer.allocate(32).putLong(node_id).putDouble(x).putDouble(y).putDouble(z).array());
	}

	/**
	 * Reads the text form of toString back. Returns false, leaving the point as it was, for a line
	 * of another length or with a character that is not a hex digit.
	 */
	public boolean fromString(String line)
	{
		if(line.length()!=64)
		{
			return false;
		}
		for(int idx=0;idx<line.length();idx++)
		{
			if(Character.digit(line.charAt(idx),16)<0)
			{
				return false;
			}
		}

		ByteBuffer raw=ByteBuffer.wrap(MimeVan.fromHexString(line));
		node_id=raw.getLong();
		x=raw.getDouble();
		y=raw.getDouble();
		z=raw.getDouble();
		return true;
	}
}
