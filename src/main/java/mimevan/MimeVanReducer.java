/*
 * Emits each grouped mesh-point key once with a null value, so TextOutputFormat writes only the
 * key; counts are ignored.
 */
package mimevan;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.Reducer;

public class MimeVanReducer extends Reducer<MR_MeshPoint,IntWritable,MR_MeshPoint,IntWritable>
{
	@Override
	public void reduce(MR_MeshPoint key,Iterable<IntWritable> lst_value,Context context) throws InterruptedException, IOException
	{
		context.write(key,null);
	}
}
