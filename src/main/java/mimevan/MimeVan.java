/*
 * Looks up one mesh of a model stored in an HBase table and lists its vertices with a MapReduce
 * job, then reports how many came back. main takes the model, table, mesh number and mesh type
 * from the arguments or from one of three presets. checkMeshData then fetches a single row through
 * the same range scan the job later uses; getMeshDataScanner builds that scan from a start key and
 * a stop key whose last byte is one higher. The job sends family M rows, filtered by a per-mesh
 * qualifier prefix, through MimeVanMapper and MimeVanReducer into a text folder named after the
 * session and model, which is deleted first. Afterwards part-r-00000 is read back and counted, and
 * any failure text goes to error.txt in that folder.
 */
package mimevan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class MimeVan
{
	// *****************************************************************************************************
    // asksForHelp
    // *****************************************************************************************************
    static boolean asksForHelp(String[] args)
    {
    	// Empty args gives false, so main goes on to its argument-count checks.
    	boolean help=false;
    	
        for(int i=0;i<args.length;i++)
        {
            // A help flag is honoured wherever it appears and whatever the other arguments are;
            // the loop stops at the first of -h, --h, -help or --help, compared in any letter
            // case.
            if(  args[i].compareToIgnoreCase("-h")==0
              || args[i].compareToIgnoreCase("--h")==0
              || args[i].compareToIgnoreCase("-help")==0
              || args[i].compareToIgnoreCase("--help")==0 )
            {
                help=true;
                break;
            }
        }
        
        return help;
    }

    // *****************************************************************************************************
    // println
    // *****************************************************************************************************
    public static void println(String s)
    {
        // Every status and error message in this class goes through here, so all of them reach
        // standard output and none reach standard error.
        System.out.println(s);
    }

    // *****************************************************************************************************
    // print
    // *****************************************************************************************************
    public static void print(String s)
    {
        System.out.print(s);
    }

    // *****************************************************************************************************
    // fromHexString
    // *****************************************************************************************************
    public static byte[] fromHexString(String s)
    {
      int len = s.length();
      byte[] data = new byte[len / 2];
      for (int i = 0; i < len; i += 2) {
        data[i / 2] = (byte) (((Character.digit(s.charAt(i), 16) << 4)
                             | Character.digit(s.charAt(i+1), 16)) & 0xff);
      }
      return data;
    }
    
    // *****************************************************************************************************
    // toHexString
    // *****************************************************************************************************
    final protected static char[] hexArray = "0123456789abcdef".toCharArray();
    
    public static String toHexString(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ )
		{
		    // Masking with 0xFF maps a negative byte into 0..255; for byte -1, v is 255 and the
		    // two digits are "ff". Without the mask, v >> 4 would be negative and the array index
		    // would throw.
		    int v = bytes[j] & 0xFF;
		    hexChars[j * 2] = hexArray[v >> 4];
		    hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		// Output is always twice the input length and lowercase, so an empty array gives an empty
		// string.
		return new String(hexChars);
	}
    
    // *****************************************************************************************************
    // properModelID
    // *****************************************************************************************************
    public static byte[] properModelID(String table_name,String modelID_hexaStr)
    {
    	// modelID is now a clear (plaintext) string
        return modelID_hexaStr.getBytes(); 
    }
    
    // *****************************************************************************************************
    // getPrintableModelID
    // *****************************************************************************************************
    public static String getPrintableModelID(byte[] modelID)
    {
    	String ret_value;
    	
    	// Only a 16-byte id is shown as 32 hex digits. Ids of any other length, such as the plain
    	// strings that properModelID produces, are decoded with the platform default charset.
    	if(modelID.length==16)
    	{
    		// if it is a binary 16-byte id, print it as a hexadecimal string
    		ret_value=toHexString(modelID);
    	}
    	else
    	{
    		ret_value=new String(modelID);
    	}
    	    	
        return ret_value;
    }
    
    // *****************************************************************************************************
    // getCompleteStartRowkey
    // *****************************************************************************************************
    public static ByteBuffer getCompleteStartRowkey(String table_name,
    		                               byte[] modelID,
    		                               String meshType,
    		                               String analysisName_in,
    		                               double stepValue_in)
    {
    	// These defaults are what a static mesh uses: an empty name and step 0. The caller's
    	// analysis name and step only count for "dynamic". "static" and "dynamic" match in any
    	// case, and any other type prints an error and returns null.
    	String analysisName="";
    	double stepValue = 0;

    	if(!meshType.equalsIgnoreCase("static"))
    	{
    		if(!meshType.equalsIgnoreCase("dynamic"))
	    	{
	    		println("Error: unsupported mesh type = "+meshType);
	    		return null;
	    	}
    		else
    		{
    			analysisName=analysisName_in;
    			stepValue=stepValue_in;
    		}
    	}
    	
        // ****** compose the string representing the row key

    	// length of the analysis name and step value are written as hexadecimal strings
    	String str_modelID=new String(modelID);
    	// The key is the model id text, then 8 hex digits of the name length as a big-endian int,
    	// then the name, then 16 hex digits of the step as a big-endian double. For model "abc",
    	// static: "abc" + "00000000" + "" + "0000000000000000". For name "run" at step 1.0: "abc"
    	// + "00000003" + "run" + "3ff0000000000000".
    	byte[] rowkey_bytes=Bytes.toBytes(
    			str_modelID
    			+toHexString(Bytes.toBytes(analysisName.length()))
    			+analysisName
    			+toHexString(Bytes.toBytes(stepValue)));
    	
        // The buffer is sized exactly to the key, so array() returns precisely the key bytes. The
        // position is left at the end after put, and callers read it through array() rather than
        // get().
        ByteBuffer retRowkey=ByteBuffer.allocate(rowkey_bytes.length);
        
        retRowkey.put(rowkey_bytes);
    			
        return retRowkey;
    }
    
    // *****************************************************************************************************
    // getCompleteStopRowkey
    // *****************************************************************************************************
    public static ByteBuffer getCompleteStopRowkey(String table_name,
    		                              byte[] modelID,
    		                              String meshType,
    		                              String analysisName_in,
    		                              double stepValue_in)
    {
    	// Same mesh-type rules and key layout as getCompleteStartRowkey; the two must stay in step
    	// or the scan range no longer brackets the start key.
    	String analysisName="";
    	double stepValue = 0;

    	if(!meshType.equalsIgnoreCase("static"))
    	{
    		if(!meshType.equalsIgnoreCase("dynamic"))
	    	{
	    		println("Error: unsupported mesh type = "+meshType);
	    		return null;
	    	}
    		else
    		{
    			analysisName=analysisName_in;
    			stepValue=stepValue_in;
    		}
    	}

        // ****** compose the string representing the row key

    	// length of the analysis name and step value are written as hexadecimal strings
    	String str_modelID=new String(modelID);
    	byte[] rowkey_bytes=Bytes.toBytes(
    			str_modelID
    			+toHexString(Bytes.toBytes(analysisName.length()))
    			+analysisName
    			+toHexString(Bytes.toBytes(stepValue)));
    	
    	// add one unit to the last byte to obtain the next lexycographical string (stop key)
    	int last_idx=rowkey_bytes.length-1;
    	// The key always ends in a hex digit from toHexString, so the increment cannot wrap: '0'
    	// becomes '1' and 'f' becomes 'g'. The result sorts above the start key and above every
    	// longer key that begins with it, so the half-open scan range [start, stop) covers exactly
    	// those rows.
    	rowkey_bytes[last_idx]++;
    	
        ByteBuffer retRowkey=ByteBuffer.allocate(rowkey_bytes.length);
        
        retRowkey.put(rowkey_bytes);
        
        return retRowkey;    			
    }
    
    // *****************************************************************************************************
    // getMeshDataScanner
    // *****************************************************************************************************
    public static Scan getMeshDataScanner(String tableName,
                                          byte[] modelID,
                                          String meshType,
                                          String analysisName,
                                          double stepValue,
                                          int meshNumber,
                                          String qualifierPrefixFormat)
    {
   	 Scan meshCoordinatesScan_id=null;
   	 
 	 // Both keys are rebuilt from the same arguments, so an unsupported mesh type makes both null
 	 // and the method returns null instead of a scan.
 	 ByteBuffer rowkey_mesh=getCompleteStartRowkey(tableName,modelID,meshType,analysisName,stepValue);
 	 ByteBuffer stop_rowkey_mesh=getCompleteStopRowkey(tableName,modelID,meshType,analysisName,stepValue);
 	 
 	 if(rowkey_mesh!=null && stop_rowkey_mesh!=null)
 	 {
        // create a scan that loads only the components of the specified mesh
        
	   	 meshCoordinatesScan_id=new Scan();
	   	 // Restricting to family "M" keeps other families out of each Result; the mapper reads
	   	 // every cell it gets as a vertex.
	   	 meshCoordinatesScan_id.addFamily(Bytes.toBytes("M"));
	   	 
		 // indicate the startrow to start the scanning for the family range
		 meshCoordinatesScan_id.setStartRow(rowkey_mesh.array());
		 
		 // indicate the stoprow to stop the scanning for the family range
		 meshCoordinatesScan_id.setStopRow(stop_rowkey_mesh.array());
   	 
   		// Get only the cells whose qualifier starts with the prefix of the requested mesh
	   	 String qualifierPrefix = String.format(qualifierPrefixFormat,meshNumber);
		// With format "c%06d_" and mesh 3 the prefix is "c000003_", so columns of other meshes in
		// the same rows are dropped on the server.
		Filter col_filter = new ColumnPrefixFilter(Bytes.toBytes(qualifierPrefix));
		// A MUST_PASS_ALL list holding one filter accepts exactly what that filter accepts, so
		// further conditions can be added to the list without changing its type.
		FilterList filter_list = new FilterList(FilterList.Operator.MUST_PASS_ALL);
		filter_list.addFilter(col_filter);
		meshCoordinatesScan_id.setFilter(filter_list);
 	 }

   	 return meshCoordinatesScan_id;
    }
    
    // *****************************************************************************************************
    // checkMeshData
    // *****************************************************************************************************
    public static boolean checkMeshData(String tableName,
                                          byte[] modelID,
                                          int meshNumber,
                                          String meshType,
                                          String analysisName,
                                          double stepValue,
                                          String qualifierPrefixFormat) throws IOException
    {
 	 boolean meshData_ok = false;
 	 
  	 // Starts from the default HBase resources, then layers a fixed site file on top; the job
  	 // configuration in main is built the same way, so the check and the job reach the same
  	 // cluster.
  	 Configuration conf = HBaseConfiguration.create();
 	 conf.addResource(new Path("/localfs/home/velassco/common/hbase/conf/hbase-site.xml"));
  	 
   	 // The table is opened per call and closed on every return path below, including the early
   	 // null-scan exit.
   	 HTable table=new HTable(conf,Bytes.toBytes(tableName));
   	 
   	 Scan meshCoordinatesScan_id = getMeshDataScanner(tableName,modelID,meshType,analysisName,stepValue,meshNumber,qualifierPrefixFormat);
   	 
   	 // A null scan means the mesh type was not static or dynamic; there is nothing to look up.
   	 if(meshCoordinatesScan_id==null)
   	 {
   		 table.close();
   		 return false;
   	 }
   	 
   	 // this will cause to get only one row
   	 meshCoordinatesScan_id.setCaching(1);
   	
   	// Only the first Result is examined. found is null when no row in the key range has a cell
   	// passing the qualifier prefix filter, and any returned row counts as the mesh being present.
   	ResultScanner scan = table.getScanner(meshCoordinatesScan_id);
   	Result found = scan.next();
   	   	
   	// Formatted the same way as in getMeshDataScanner, so the message shows the prefix that the
   	// scan actually used.
   	String myQualifierPrefix=String.format(qualifierPrefixFormat,meshNumber);
   	
	 if (found == null)
	 {
		 // The start key is rebuilt only to print it, which helps compare against the row keys
		 // stored in the table when the lookup misses.
		 ByteBuffer rowkey_mesh=getCompleteStartRowkey(tableName,modelID,meshType,analysisName,stepValue);
		 String ptr_row_key = new String(rowkey_mesh.array());
		 
		 println("rowkey( "+ptr_row_key.length()+") = "+ptr_row_key+" not found!");
		 println("\t( using the column qualifier prefix = "+myQualifierPrefix+")");
		 meshData_ok=false;
	 }
	 else
	 {
		 meshData_ok=true;
		 
			// check existence of some of the mesh columns
			boolean check=false;
			if(check)
			{
				meshData_ok=false;
				while(found.advance())
				{
					Cell cur_cell=found.current();
					String qualifier=new String(CellUtil.cloneQualifier(cur_cell));
	
					if(qualifier.length()>2)
					{
						if(qualifier.charAt(0)=='c')
						{
							 String prefix = qualifier.substring(0,myQualifierPrefix.length());
							 if(prefix.equals(myQualifierPrefix))
							 {
								 meshData_ok=true;
								 break;
							 }
						 }
					}
				}
			}
		}

   	// The scanner is closed before its table.
   	scan.close();
   	table.close();
   	
   	return meshData_ok;
    }    
    
////////////////////////////////////////////////////////////////////////////////
// deleteFolderIfExists
////////////////////////////////////////////////////////////////////////////////
    private static void deleteFolderIfExists(Path path)
    {
    	try
    	{
    		// A plain Hadoop Configuration resolves the default filesystem, the same one the job's
    		// relative output path lands on.
    		Configuration conf = new Configuration();
    		FileSystem fs = FileSystem.get(conf);
    		// The delete is recursive. A missing path returns false without throwing, and any
    		// exception is only printed, so main carries on either way.
    		fs.delete(path,true);
    	}
    	catch(Exception e)
    	{
    		println("Error deleting "+path.getName()+": "+e.getMessage());
    	}
    }
    
    private static List<String> getReducerTextOutput(Path path)
    {
    	List<String> ret_lst=null;
    	
    	try
    	{
    		Configuration conf = new Configuration();

    		FileSystem fs = FileSystem.get(conf);
    		
    		InputStreamReader fi=new InputStreamReader(fs.open(path.suffix("/part-r-00000")));
    		BufferedReader br=new BufferedReader( fi );
    		String line=br.readLine();
    		
    		if (line!=null)
    		{
    			ret_lst=new ArrayList<String>();
    		}
    		
    		while (line != null)
       	     {   
    			ret_lst.add(line);
    			
       	        // be sure to read the next line otherwise we get an infinite loop
       	        line = br.readLine();
       	     }   
    		
    		fi.close();
    	}
    	catch(Exception e)
    	{
    		println("Error getReducerTextOutput "+path.getName()+": "+e.getMessage());
    	}    	
    	return ret_lst;
    }
    
    private static List<String> getReducerBinaryOutput(Path path)
    {
    	List<String> ret_lst=null;
    	
    	try
    	{
    		Configuration conf = new Configuration();

    		FileSystem fs = FileSystem.get(conf);
    		
    		InputStreamReader fi=new InputStreamReader(fs.open(path.suffix("/part-r-00000")));
    		byte[] inputBytes = IOUtils.toByteArray(fi);

    		if (inputBytes.length>0)
    		{
    			ret_lst=new ArrayList<String>();
    		}

    		int index=0;
    		long nodes[]=new long[4];

    		int num_vertices=0;
    		while(index<inputBytes.length)
    		{
    			int num_nodes=Bytes.toInt(inputBytes,index);
    			
    			if(num_nodes<2 || num_nodes>4)
    			{
    				println("Reading vertex "+num_vertices+": num_nodes out of range ( 2...4) = "+num_nodes);
    				println("index = "+index);
    				println("length = "+inputBytes.length);
    				break;
    			}
    			
    			// read the long numbers
    			for(int in=0;in<num_nodes;in++)
				{
    				nodes[in]=Bytes.toLong(inputBytes,index+4+in*8);				
				}
    			
    			String str_element=new String(Bytes.toBytes(num_nodes));
    			for(int in=0;in<num_nodes;in++)
				{
    				str_element+=new String(Bytes.toBytes(nodes[in]));
				}
    			
    			byte new_line=inputBytes[index+4+8*num_nodes];
    			byte next_byt=inputBytes[index+4+8*num_nodes+1];
    			
    			// advance for reading the next vertex
    			index+=4+8*num_nodes+1;
    			
    			ret_lst.add(str_element);
    			
    			num_vertices++;
    		}
    		
    		fi.close();
    		
    		println("Read "+num_vertices+" triangles");
    		return ret_lst;
    	}
    	catch(Exception e)
    	{
    		println("Error getReducerTextOutput "+path.getName()+": "+e.getMessage());
    	}    	
    	return ret_lst;
    }
    
    private static List<String> getReducerHexadecimalOutput(Path path)
    {
    	// null, not an empty list, is what main sees when the output is missing, empty or
    	// unreadable.
    	List<String> ret_lst=null;
    	
    	try
    	{
    		Configuration conf = new Configuration();

    		FileSystem fs = FileSystem.get(conf);
    		
    		// Only the output of the first reducer, part-r-00000, is read; records in any other
    		// part file are not counted.
    		InputStreamReader fi=new InputStreamReader(fs.open(path.suffix("/part-r-00000")));
    		BufferedReader br=new BufferedReader( fi );
    		String line=br.readLine();
    		
    		// An empty file leaves ret_lst null, which main reports as model data not found.
    		if (line!=null)
    		{
    			ret_lst=new ArrayList<String>();
    		}
    		
    		while (line != null)
       	     {   
    			// each line is validated as a mesh vertex, but the line itself is what gets returned
    			MR_MeshPoint mv=new MR_MeshPoint();
    			// Reading stops at the first line MR_MeshPoint rejects; lines accepted before it
    			// are still returned and counted.
    			if(mv.fromString(line)==false)
    			{
    				println("Error reading mesh vertex from line: "+line);
    				break;
    			}
    			
    			ret_lst.add(line);
    			
       	        // be sure to read the next line otherwise we get an infinite loop
       	        line = br.readLine();
       	     }   
    		
    		fi.close();
    		
    		return ret_lst;
    	}
    	catch(Exception e)
    	{
    		println("Error getReducerTextOutput "+path.getName()+": "+e.getMessage());
    		// Any exception, including a missing part file, discards the lines read so far.
    		ret_lst=null;
    	}    	
    	return ret_lst;
    }
    
    private static void writeErrorInFile(Path path,String output_str)
    {
    	try
    	{
    		Configuration conf = new Configuration();

    		FileSystem fs = FileSystem.get(conf);

    		// The second argument allows overwriting, so an existing error.txt in the output
    		// folder is replaced. The text is written with the platform default charset.
    		OutputStreamWriter fo=new OutputStreamWriter(fs.create(path.suffix("/error.txt"),true));
    		
    		fo.write(output_str);
    		fo.close();
    	}
    	catch(Exception e)
    	{
    		println("Error writeErrorInFile "+path.getName()+": "+e.getMessage());
    	}    	
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException, InterruptedException
    {
    	// With this false, main only appends the vertex count to output_str, not the vertex lines
    	// themselves.
    	boolean print_output=false;
    	
		// Configuration options
		String sessionID="0123456789abcdef";
		String tableName="Simulations_Data_V4CIMNE";
		
		byte []	modelID=properModelID(tableName,"605878000000000040764f0100000000");
		
		int meshNumber=1;
		String meshType="static";
		String analysisName="";
		double stepValue=0.0;
		
		// Help is checked before the argument count, so usage is printed and the program exits
		// with status 0 even alongside other arguments.
		if(asksForHelp(args))
		{
			println("Usage: MimeVan sessionID modelID tableName meshNumber static");
			println("   or: MimeVan sessionID modelID tableName meshNumber dynamic analysisName stepValue");
			println("        modelID can be fem|fem2|fem3 for test purposes, then tableName can be anything");
			println("                or a proper modelID (32-digit hexstring) with coordinates in the HBase table 'tableName'");
			System.exit(0);
		}
		
		// A single argument picks one of the preset models. It replaces the table, model, mesh
		// number and type, and an unknown name exits with status 0.
		if(args.length==1)
		{
			String sim_type=args[0].toLowerCase();
			if(sim_type.equals("fem"))
			{
				tableName="Simulations_Data_V4CIMNE";
				modelID=properModelID(tableName,"60069901000000006806990100000000");
				meshNumber=1;
				meshType="static";
				analysisName="";
				stepValue=0.0;				
			}
			else if(sim_type.equals("fem2"))
			{
				tableName="Simulations_Data";
				modelID=properModelID(tableName,"c25393a25fb3396924ed39097e0976d1");
				meshNumber=1;
				meshType="static";
				analysisName="";
				stepValue=0.0;
			}
			else if(sim_type.equals("fem3"))
			{
				tableName="Simulations_Data";
				modelID=properModelID(tableName,"ba52988f75a874a5e38d5dd6dbe4a146");
				meshNumber=2;
				meshType="static";
				analysisName="";
				stepValue=0.0;
			}
			else
			{
				println("Wrong arguments ( use --help for help)");
				System.exit(0);
			}
			
			println("Test mode: using one of the predefined models.");
		}
		else if(args.length==5)
		{
			sessionID=args[0];
			// properModelID ignores its table argument, so converting the id before tableName is
			// reassigned from args[2] makes no difference.
			modelID=properModelID(tableName,args[1]);
			tableName=args[2];
			try
			{
				meshNumber=Integer.parseInt(args[3]);
			}
			catch (NumberFormatException e)
			{
				println("Bad mesh number: "+args[3]);
				System.exit(1);
			}
			// The mesh type is not checked here; an unsupported value makes checkMeshData fail and
			// is reported as no mesh found.
			meshType=args[4];
			
			// With five arguments the analysis name and step keep their static defaults, even when
			// the type given is "dynamic".
			analysisName="";
			stepValue=0.0;
		}
		else if(args.length==7)
		{
			sessionID=args[0];
			modelID=properModelID(tableName,args[1]);
			tableName=args[2];
			try
			{
				meshNumber=Integer.parseInt(args[3]);
			}
			catch (NumberFormatException e)
			{
				println("Bad mesh number: "+args[3]);
				System.exit(1);
			}
			meshType=args[4];
			analysisName=args[5];
			try
			{
				stepValue=Double.parseDouble(args[6]);
			}
			catch (NumberFormatException e)
			{
				println("Bad step value: "+args[6]);
				System.exit(1);
			}
		}
		else
		{
			// Any count other than 1, 5 or 7 exits with status 1.
			println("Wrong arguments ( use --help for help)");
			System.exit(1);
		}
		
    	println("Doing GetListOfVertices of mesh "+meshNumber+" of model "+getPrintableModelID(modelID)+" from table "+tableName);
    	println("\t it is a "+meshType+" mesh");
    	if(meshType.equalsIgnoreCase("dynamic"))
    	{
    		println("\t for analysys "+analysisName+" and step value = "+stepValue);
    	}
    	
    	boolean error=false;
    		
		String output_str="Configuring MR job.";
		
	    // ****************************************************
	    // configure MR job
		// ****************************************************
	    
	    // The output folder is hardcoded: "list_vertices_"+sessionID+"_"+modelID (lowercase)
		String output_folder="list_vertices_"+sessionID+"_"+getPrintableModelID(modelID);
		
	    // The folder is relative and lowercased; session "S1" with model "Ab" gives
	    // list_vertices_s1_ab. Because the name depends only on the session and the model, runs
	    // for different meshes of the same model share the folder.
	    Path output_path = new Path(output_folder.toLowerCase());
	    
	    // FileOutputFormat refuses to start a job whose output folder exists, so any earlier
	    // result, and any earlier error.txt, must be removed first.
	    deleteFolderIfExists(output_path);
	    
		// The format gives 'c', six digits and '_', which puts the underscore at index 7;
		// MimeVanMapper checks that position first before searching the qualifier for it.
		String qualifierPrefixFormat="c%06d_";
	    
        // ****************************************************
        // check the model has been imported to HBase
	    // ****************************************************
    	boolean mesh_ok=checkMeshData(tableName,modelID,meshNumber,meshType,analysisName,stepValue,qualifierPrefixFormat);
    	
    	if(mesh_ok)
    	{
    		println("Accessing HBase: Found the specified mesh.");
    	}
    	else
    	{
    		// This becomes the text of error.txt, and every later step is skipped.
    		output_str="Accessing HBase: No mesh found.";
    		println(output_str);
    		error=true;
    	}

    	Scan meshCoordinatesScan_id=null;
    	if(!error)
    	{
	    	// The scan is built again because the one in checkMeshData is local to that method and
	    	// was limited to caching one row.
	    	meshCoordinatesScan_id = getMeshDataScanner(tableName,modelID,meshType,analysisName,stepValue,meshNumber,qualifierPrefixFormat);
	    	
	    	if(meshCoordinatesScan_id==null)
	    	{
	    		output_str="Scanner could not be built.";
	    		error=true;
	    	}
    	}
    	
	    Job MimeVan_job=null;
	    
    	if(!error)
    	{
    		// set cache to get mesh coordinates
    		meshCoordinatesScan_id.setCaching(3);
    		// A full range scan from a job should not fill the region servers' block cache with
    		// rows that will not be read again.
    		meshCoordinatesScan_id.setCacheBlocks(false);	
    		
        	Configuration conf = HBaseConfiguration.create();
        	conf.addResource(new Path("/localfs/home/velassco/common/hbase/conf/hbase-site.xml"));
        	
			// Connection settings come from the same HBase resources and site file as
			// checkMeshData.
			MimeVan_job = Job.getInstance(conf, "MimeVan_MR");
			MimeVan_job.setJarByClass(MimeVan.class);
			
			MimeVan_job.setInputFormatClass(TableInputFormat.class);
			
			// Adds the HBase and related jars to the job so that map tasks can run
			// TableInputFormat and the HBase client on the cluster.
			TableMapReduceUtil.addDependencyJars(MimeVan_job);

			// The scan is serialized into the job configuration here, so it must already have its
			// caching, cache-block and filter settings. The map output types must match
			// MimeVanMapper's TableMapper parameters.
			TableMapReduceUtil.initTableMapperJob(
			  tableName,
			  meshCoordinatesScan_id,
			  MimeVanMapper.class,
			  MR_MeshPoint.class,
			  IntWritable.class,
			  MimeVan_job);	
			
			TextOutputFormat.setOutputPath(MimeVan_job, output_path);
			
			// TextOutputFormat writes each record with toString, so the readback parses
			// MR_MeshPoint text lines.
			MimeVan_job.setOutputFormatClass(TextOutputFormat.class);
			
			MimeVan_job.setOutputKeyClass(MR_MeshPoint.class);
			MimeVan_job.setOutputValueClass(IntWritable.class);
			
			// No combiner is set; every (vertex, 1) pair goes to the reducer, which keeps one line
			// per key.
			MimeVan_job.setReducerClass(MimeVanReducer.class);    		
    	}

   	 	// ****************************************************
   	 	// run the MR job and read the list of vertices
   	 	// ****************************************************
		if(!error)
		{	
    		long startTime=System.currentTimeMillis();
    		
    		// Blocks until the job ends and prints its progress to the console.
    		boolean job_ok=MimeVan_job.waitForCompletion(true);
    		
    		long endTime=System.currentTimeMillis();
    		
    		if(job_ok)
    		{
    	    	List<String> lines=getReducerHexadecimalOutput(output_path);
    	    	
    	   	 	int num_vertices=0;
    	        // A successful job with no readable lines still counts as an error, because the
    	        // mesh produced no vertices.
    	        if(lines!=null && lines.size()>0)
    	        {
    	        	output_str="";
    	        	for(String ln : lines)
    	         	{
    	     			if(print_output)
    	     			{		
    	     				output_str+=ln+"\n";
    	     			}
    	         		
    	         		// Each line written by MimeVanReducer counts as one vertex.
    	         		num_vertices++;
    	         	}
    	        	output_str+="Number of mesh vertices = "+num_vertices+"\n";
    	        }
    	        else
    	        {
    	        	output_str="Error: model data not found for modelID "+getPrintableModelID(modelID)+" from table "+tableName;
    	        	error=true;
    	        }
    		}
    		else
    		{
    			// The failure info comes from the job status after completion.
    			output_str="Error: MapReduce job failed, reason: "+MimeVan_job.getStatus().getFailureInfo();
    			error=true;
    		} 	
    		
    		// Job time uses the start and finish times recorded by the cluster. CPU time is local
    		// wall-clock time around waitForCompletion, so it also covers submission; 12500 ms
    		// prints as 12.5 s.
    		long startTime_job=MimeVan_job.getStartTime();
    		long endTime_job=MimeVan_job.getFinishTime();
    			
    		println("Job time: "+0.001*(endTime_job-startTime_job)+" s.");
    		println("CPU time: "+0.001*(endTime-startTime)+" s.");
		}
		
		// The output string is printed whether or not an error happened.
		println("Output: "+output_str);
		
		if(error)
		{
			// error.txt is written only on failure, so it sits in the output folder only when
			// output_str holds an error message.
			writeErrorInFile(output_path,output_str);
		}
    }
}
