// Stand-in for the importer that stores simulation models in HBase, which is not part of this
// project: writes the vertices of one mesh, read from a text file of "nodeId x y z" lines, into
// family M of the table, creating the table when it is missing. The layout follows the comments
// of MimeVan.getCompleteStartRowkey and MimeVanMapper.
//   Usage: MeshLoader tableName modelID meshNumber pointsFile static
//      or: MeshLoader tableName modelID meshNumber pointsFile dynamic analysisName stepValue
package mimevan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class MeshLoader
{
	public static void main(String[] args) throws IOException
	{
		boolean dynamic=args[4].equalsIgnoreCase("dynamic");
		String analysisName=dynamic ? args[5] : "";
		double stepValue=dynamic ? Double.parseDouble(args[6]) : 0.0;

		// model id text, the name's length as 8 hex digits, the name, the step as the 16 hex
		// digits of its 8-byte double
		String row_key=args[1]+String.format("%08x",analysisName.length())+analysisName
				+String.format("%016x",Double.doubleToLongBits(stepValue));
		String qualifier_prefix=String.format("c%06d_",Integer.parseInt(args[2]));
		byte[] family=Bytes.toBytes("M");

		Put put=new Put(Bytes.toBytes(row_key));
		int num_points=0;
		for(String line : Files.readAllLines(Paths.get(args[3])))
		{
			String[] fields=line.trim().split("\\s+");
			if(fields.length==4)
			{
				put.addColumn(family,
						Bytes.add(Bytes.toBytes(qualifier_prefix),Bytes.toBytes(Long.parseLong(fields[0]))),
						Bytes.add(Bytes.toBytes(Double.parseDouble(fields[1])),
								Bytes.toBytes(Double.parseDouble(fields[2])),
								Bytes.toBytes(Double.parseDouble(fields[3]))));
				num_points++;
			}
		}

		TableName table_name=TableName.valueOf(args[0]);
		try(Connection connection=ConnectionFactory.createConnection(HBaseConfiguration.create());
			Admin admin=connection.getAdmin())
		{
			if(!admin.tableExists(table_name))
			{
				HTableDescriptor descriptor=new HTableDescriptor(table_name);
				descriptor.addFamily(new HColumnDescriptor(family));
				admin.createTable(descriptor);
			}
			try(Table table=connection.getTable(table_name))
			{
				table.put(put);
			}
		}
		System.out.println("Loaded "+num_points+" points into row "+row_key+" of table "+args[0]);
	}
}
