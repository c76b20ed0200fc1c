/*
 * Gathers a snapshot of license-related settings from the running JVM and the file system for the
 * support report. collect fills every field from system properties, the environment and the user's
 * dot directory, then builds the license-file list. Entries from the environment variable come
 * first, then those from the Java property, then files found under the dot directory. toString
 * renders it all as tab-separated, labelled lines.
 */
package beldetia.license;

import beldetia.util.DotfileUtil;

import com.beldetia.version.VersionInfo;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class UserData 
{
	private String userName;
	private File cxnHome;
	private String javaProperty;
	private String envVariable;
	private File logFile;
	
	/**
	 * Entries from the two semicolon lists are checked against what is already present before
	 * being added; files found by the directory scan are appended without that check.
	 */
	private List<String> licenseFiles = new LinkedList<String>();
	
	protected UserData() {}
	
	public List<String> getLicenseFiles() 
	{
		return licenseFiles;
	}

	public String getJavaProperty() 
	{
		return javaProperty;
	}

	public String getEnvVariable() 
	{
		return envVariable;
	}

	public File getLogFile() 
	{
		return logFile;
	}

	public File getCxnHome() 
	{
		return cxnHome;
	}
	
	public String getUserName() 
	{
		return userName;
	}
	
	public static UserData collect() 
	{
		Map<String, String> environment = System.getenv();
		UserData userData = new UserData();
		
		userData.userName = System.getProperty("user.name");
		userData.cxnHome = DotfileUtil.getDotDir();
		userData.envVariable = environment.get("BELDETIA_LICENSE_URL");
		userData.javaProperty = System.getProperty("beldetia.license.url");
		// Uses the same dot directory as cxnHome, so the log path is lic.log directly inside it.
		userData.logFile = new File(DotfileUtil.getDotDir().getAbsolutePath() + File.separator + "lic.log");
		
		userData.collectLicenseFiles();
		
		return userData;
	}
	
	private void collectLicenseFiles()
	{
		getFilesFrom(envVariable);
		getFilesFrom(javaProperty);
		readLicenseFilesFromDir(cxnHome);	
	}
	
	private void getFilesFrom(String fileList)
	{
		if(fileList!=null && fileList.length()>0)
		{
			// Example: "a.cxl;b.cxl;a.cxl" adds a.cxl and b.cxl once each; a trailing ";" gives no
			// empty entry, because split drops trailing empty strings.
			String[] fileStr = fileList.split(";");
			for(String s : fileStr)
				if(!licenseFiles.contains(s)) licenseFiles.add(s);
		}
	}
	
	private void readLicenseFilesFromDir(File dir)
	{
		if(dir==null) return;
		File[] files = dir.listFiles();
		if(files!=null)
		{
			// Only subdirectories named exactly "licenses" are entered, at any depth, so a
			// licenses folder inside another licenses folder is searched as well.
			for(File file : files)
			{
				if(file.isFile())
				{
					// ind > 0 skips names whose only dot is the first character, such as ".cxl";
					// "x.cxl" gives ind 1 and the extension "cxl". The match is case-sensitive.
					int ind = file.getName().lastIndexOf('.');
					if(ind>0)
					{
						String ext = file.getName().substring(ind + 1);
						if("cxl".equals(ext))
							licenseFiles.add(file.getAbsolutePath());
						
					}
				}
				else if(file.isDirectory() && file.getName().equals("licenses"))
					readLicenseFilesFromDir(file);			
			}
		}
	}
	
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		//versionnumber
		sb.append("Version number:\t").append(VersionInfo.getVersion());		
		
		//buildnumber
		sb.append("\tBuild number:\t").append(VersionInfo.getInternalVersionId()).append("\n");
		
		//builddate
		sb.append("Build date:\t").append(VersionInfo.getBuildDate()).append("\n");
		
		//username
		sb.append("Username:\t\t").append(userName).append("\n");
		
		//chemaxonhome
		sb.append("BeldeTia home:\t").append(cxnHome).append("\n");
		
		//beldetia.license.url (java property)
		sb.append("Java property:\t").append(javaProperty).append("\n");
		
		//beldetia.license.url (environmental variable)
		sb.append("Env. variable:\t").append(envVariable).append("\n");
		
		//logfilepath
		sb.append("Log file:\t\t").append(logFile.getAbsolutePath()).append("\n");
		
		//licensefilepaths
		sb.append("License files:");
		// Each path is preceded by two tabs, so the first one follows the "License files:" label
		// on the same line.
		for(String file : licenseFiles)
			sb.append("\t\t").append(file).append("\n");
		
		return sb.toString();
		
	}//toString
	
}//UserData
