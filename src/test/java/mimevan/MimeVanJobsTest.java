package mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.fs.FileUtil;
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
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job through MimeVan.main against the HBase server that stubs/hbase/hbase starts,
 * with meshes written by the importer's stand-in, MeshLoader.
 */
public class MimeVanJobsTest
{
	static final String TABLE="MimeVanJobsTest";
	static final String POINTS="1 0 0 0\n2 1.5 -2 3\n3 0 1 0\n";
	String output_folder;

	@BeforeClass
	public static void hbaseAnswers() throws Exception
	{
		// fails at once when no server runs, instead of waiting through the client's retries
		new Socket("localhost",2181).close();
	}

	@After
	public void removeOutput()
	{
		FileUtil.fullyDelete(new File(output_folder));
	}

	static void load(String table,String model,int mesh,String points,String... mesh_type) throws Exception
	{
		Path file=Files.createTempFile("points",".txt");
		Files.write(file,points.getBytes());
		List<String> args=new ArrayList<String>(Arrays.asList(table,model,""+mesh,file.toString()));
		args.addAll(Arrays.asList(mesh_type));
		MeshLoader.main(args.toArray(new String[0]));
		Files.delete(file);
	}

	static void putStaticCell(String table_name,String model,String row_suffix,byte[] qualifier,byte[] value) throws Exception
	{
		// mesh 2 of the model makes sure that the table and the mesh's row are there
		load(table_name,model,2,POINTS,"static");
		try(Connection connection=ConnectionFactory.createConnection(HBaseConfiguration.create());
			Table table=connection.getTable(TableName.valueOf(table_name)))
		{
			table.put(new Put(Bytes.toBytes(model+"00000000"+"0000000000000000"+row_suffix)).addColumn(Bytes.toBytes("M"),qualifier,value));
		}
	}

	static Set<MR_MeshPoint> points(String points)
	{
		Set<MR_MeshPoint> set=new HashSet<MR_MeshPoint>();
		for(String line : points.split("\n"))
		{
			String[] xyz=line.split(" ");
			set.add(new MR_MeshPoint(Long.parseLong(xyz[0]),Double.parseDouble(xyz[1]),Double.parseDouble(xyz[2]),Double.parseDouble(xyz[3])));
		}
		return set;
	}

	Set<MR_MeshPoint> listVertices(String folder,String... args) throws Exception
	{
		output_folder=folder;
		MimeVan.main(args);
		Set<MR_MeshPoint> set=new HashSet<MR_MeshPoint>();
		for(String line : Files.readAllLines(new File(folder,"part-r-00000").toPath()))
		{
			MR_MeshPoint point=new MR_MeshPoint();
			assertTrue(line,point.fromString(line));
			assertTrue("written twice: "+line,set.add(point));
		}
		return set;
	}

	String error(String... args) throws Exception
	{
		output_folder="list_vertices_"+args[0]+"_"+args[1];
		MimeVan.main(args);
		return new String(Files.readAllBytes(new File(output_folder,"error.txt").toPath()));
	}

	@Test
	public void staticMesh() throws Exception
	{
		load(TABLE,"staticmodel",1,POINTS,"static");
		load(TABLE,"staticmodel",11,"4 9 9 9","static");
		// point 1 again, in another row that begins with the mesh's key: listed once
		putStaticCell(TABLE,"staticmodel","/2",Bytes.add(Bytes.toBytes("c000001_"),Bytes.toBytes(1L)),new byte[24]);
		// a value too short for x, y and z: the cell is skipped
		putStaticCell(TABLE,"staticmodel","/3",Bytes.add(Bytes.toBytes("c000001_"),Bytes.toBytes(4L)),new byte[16]);
		assertEquals(points(POINTS),listVertices("list_vertices_s1_staticmodel","s1","staticmodel",TABLE,"1","static"));
	}

	@Test
	public void dynamicMesh() throws Exception
	{
		load(TABLE,"dynamicmodel",1,POINTS,"dynamic","flow","0.5");
		load(TABLE,"dynamicmodel",1,"4 9 9 9","dynamic","flow","1.5");
		assertEquals(points(POINTS),listVertices("list_vertices_s1_dynamicmodel","s1","dynamicmodel",TABLE,"1","dynamic","flow","0.5"));
	}

	@Test
	public void predefinedModel() throws Exception
	{
		load("Simulations_Data_V4CIMNE","60069901000000006806990100000000",1,POINTS,"static");
		assertEquals(points(POINTS),listVertices("list_vertices_0123456789abcdef_60069901000000006806990100000000","fem"));
	}

	@Test
	public void noMeshFound() throws Exception
	{
		load(TABLE,"onemeshmodel",1,POINTS,"static");
		assertEquals("Accessing HBase: No mesh found.",error("s1","onemeshmodel",TABLE,"2","static"));
	}

	@Test
	public void noData() throws Exception
	{
		// the mesh's prefix, but no node id after it: the mapper skips the cell
		putStaticCell(TABLE,"nodatamodel","",Bytes.toBytes("c000001_"),new byte[24]);
		assertEquals("Error: model data not found for modelID nodatamodel from table "+TABLE,error("s1","nodatamodel",TABLE,"1","static"));
	}

	@Test
	public void jobFailed() throws Exception
	{
		// This table refuses to read a row of over 1000 bytes, which fails the map task: the mesh
		// check reads only the mesh's first row, the job the next one too.
		String limited=TABLE+"RowLimit";
		try(Connection connection=ConnectionFactory.createConnection(HBaseConfiguration.create());
			Admin admin=connection.getAdmin())
		{
			if(!admin.tableExists(TableName.valueOf(limited)))
			{
				admin.createTable(new HTableDescriptor(TableName.valueOf(limited)).setConfiguration("hbase.table.max.rowsize","1000").addFamily(new HColumnDescriptor("M")));
			}
		}
		load(limited,"failedmodel",1,POINTS,"static");
		putStaticCell(limited,"failedmodel","/2",Bytes.add(Bytes.toBytes("c000001_"),Bytes.toBytes(1L)),new byte[2000]);
		assertTrue(error("s1","failedmodel",limited,"1","static").startsWith("Error: MapReduce job failed, reason: "));
	}
}
