package mimevan;

import java.io.IOException;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;

public class MimeVanMapper extends TableMapper<MR_MeshPoint,IntWritable>
{
	/**
	 * The qualifier is 'c', the mesh number, '_', then the node id as an 8-byte big-endian long.
	 * The value holds x, y and z as three 8-byte doubles. Returns null for a qualifier under 9
	 * bytes, with no '_', or with fewer than 8 bytes after it, and for a value under 24 bytes.
	 */
	MR_MeshPoint getMeshVertexFromCell(Cell cell)
	{
		byte[] qualifier=CellUtil.cloneQualifier(cell);
		byte[] raw_xyz=CellUtil.cloneValue(cell);

		if(qualifier.length<9 || raw_xyz.length<24)
		{
			return null;
		}

		int found=-1;
		
		// c000008_0000000000000815
		if(qualifier[7]!='_')
		{
			for(int idx=0;idx<qualifier.length;idx++)
			{
				if(qualifier[idx]=='_')
				{
					found=idx;
					break;
				}
			}		
		}
		else
		{
			found=7;
		}
		
		if(found==-1)
		{
			return null;
		}

		if(qualifier.length<found+1+8)
		{
			return null;
		}

		long node_id=Bytes.toLong(qualifier,found+1);
		
		double x=Bytes.toDouble(raw_xyz);
		double y=Bytes.toDouble(raw_xyz,8);
		double z=Bytes.toDouble(raw_xyz,16);
		
		return(new MR_MeshPoint(node_id,x,y,z));		
	}

	/**
	 * Each parsable cell is emitted with value 1. Cells that do not parse are skipped, and the
	 * reducer merges repeated points.
	 */
	@Override
	public void map(ImmutableBytesWritable row_key, Result value, Context context) throws InterruptedException, IOException
	{
		if(value.advance())
		{
			MR_MeshPoint mv=getMeshVertexFromCell(value.current());
			if(mv!=null)
			{
				context.write(mv,new IntWritable(1));
			}
			
			while(value.advance())
			{
				mv=getMeshVertexFromCell(value.current());
				if(mv!=null)
				{
					context.write(mv,new IntWritable(1));
				}
			}
		}
	}
}
