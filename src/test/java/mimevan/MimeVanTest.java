/*
 * Tests MimeVan's row keys, help flag and unknown mesh type, and runs main in its own JVM to check
 * the usage text, error messages and exit codes.
 */
package mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class MimeVanTest
{
	private static String startKey(String meshType,String analysisName,double stepValue)
	{
		return new String(MimeVan.getCompleteStartRowkey("t",Bytes.toBytes("model"),meshType,analysisName,stepValue).array());
	}

	@Test
	public void rowKeys()
	{
		// "Static" with a capital still gets the static key, which leaves out name and step: abc
		// and 1.0 still give length 00000000 and sixteen zero digits.
		assertEquals("model"+"00000000"+"0000000000000000",startKey("Static","abc",1.0));
		// Dynamic: length 3 as 00000003, then abc, then the bits of 1.0, 3ff0000000000000, in hex.
		assertEquals("model"+"00000003"+"abc"+"3ff0000000000000",startKey("dynamic","abc",1.0));

		byte[] start=Bytes.toBytes(startKey("dynamic","abc",1.0));
		byte[] stop=MimeVan.getCompleteStopRowkey("t",Bytes.toBytes("model"),"dynamic","abc",1.0).array();
		// The stop key must sort after the start key plus two 0xff bytes, so rows that extend the
		// start key stay inside the scan.
		assertTrue(Bytes.compareTo(stop,Bytes.add(start,new byte[]{(byte)0xff,(byte)0xff}))>0);

		assertNull(MimeVan.getCompleteStartRowkey("t",Bytes.toBytes("model"),"moving","",0));
		assertNull(MimeVan.getCompleteStopRowkey("t",Bytes.toBytes("model"),"moving","",0));
		assertNull(MimeVan.getMeshDataScanner("t",Bytes.toBytes("model"),"moving","",0,1,"c%06d_"));
	}

	@Test
	public void asksForHelp()
	{
		// The flag must match whole: -H counts, --helpme does not.
		assertTrue(MimeVan.asksForHelp(new String[]{"fem","-H"}));
		assertFalse(MimeVan.asksForHelp(new String[]{"help","--helpme"}));
	}

	private static String run(int exit_code,String... args) throws Exception
	{
		// A separate JVM lets the exit code of main be checked without ending the test run.
		List<String> command=new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"),"bin/java").getPath(),
				"-cp",System.getProperty("java.class.path"),"mimevan.MimeVan"));
		command.addAll(Arrays.asList(args));
		Process process=new ProcessBuilder(command).redirectErrorStream(true).start();
		String output=IOUtils.toString(process.getInputStream(),"UTF-8");
		assertEquals(output,exit_code,process.waitFor());
		return output;
	}

	@Test
	public void helpPrintsUsage() throws Exception
	{
		assertTrue(run(0,"--help").startsWith("Usage: MimeVan sessionID modelID tableName meshNumber static"));
	}

	@Test
	public void argumentErrorsExit() throws Exception
	{
		assertTrue(run(1,"s","model","table","one","static").contains("Bad mesh number: one"));
		assertTrue(run(1,"s","model","table","1","dynamic","a","x").contains("Bad step value: x"));
		assertTrue(run(1,"s","model").contains("Wrong arguments"));
		// A lone dem prints the same message but exits with 0.
		assertTrue(run(0,"dem").contains("Wrong arguments"));
	}
}
