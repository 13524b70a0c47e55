package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.Publisher;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/** A publisher that stores several named views of data in a single file.
* Each view is exposed as its own Publisher through View.
*/
public class FileInventoryPublisher implements Publisher {

	File file;
	Map<String,View> views;
	Map<String,String> data;
	
	public FileInventoryPublisher(String fileName) {
		file = new File(fileName);
		data = new HashMap<String,String>();
		views = new HashMap<String,View>();
		try {
			FileUtils.touch(file);
		} catch (IOException e) {
			throw new RuntimeException(String.format("Cannot create file: %s, error: %s", fileName, e.getMessage()));
		}
	}

	@Override
	public void push(String string) throws IOException {
		// The default view is keyed by the file's name, not its path.
		push(file.getName(), string);
	}

	/**
	 * Push data to the file. Every view is written as a header
	 * "\n[view=%s, length=%d]\n" followed by the view data.
	 * 
	 * @param id
	 * @param string
	 * @throws IOException
	 */
	public void push(String id, String string) throws IOException {
		StringBuffer fileContent = new StringBuffer();
		// Every push rewrites the whole file from this map, in HashMap order. The map holds
		// whatever the last pull read plus later pushes.
		data.put(id, string);
		for (String key : data.keySet()) {
			String viewData = data.get(key);
			String viewDataLength = Integer.toString(viewData.length());
			// The length is the view's character count. pull reads exactly that many characters,
			// so view data may contain newlines or header-like text, e.g. "\n[view=a,
			// length=3]\nabc".
			String header = "\n[view="+key+", length="+viewDataLength+"]\n";
			fileContent.append(header);
			fileContent.append(viewData);
		}
		FileUtils.writeStringToFile(file, fileContent.toString());
	}
	
	@Override
	public String pull() throws IOException{
		return pull(file.getName());
	}
	
	public String pull(String id) throws IOException {
		// Replaces the map with the file's contents. Returns null when the id has no view.
		data.clear();
		String rawData = FileUtils.readFileToString(file);
		// A view name containing a comma is not matched by this pattern.
		Pattern p = Pattern.compile("\\n\\[view=([^,]+), length=([\\d]+)\\]\\n");
		Matcher m = p.matcher(rawData);

		int offset = 0;
		while (m.find(offset)) {
			String viewName = m.group(1);
			int length = Integer.valueOf(m.group(2));
			// Parsing resumes after the view data, so header-like text inside the data is never
			// treated as a header.
			offset = m.end() + length;
			data.put(viewName, rawData.substring(m.end(), offset));
		}
		
		return data.get(id);
	}

	/**
	 * Create a view that stores its data under the given identifier
	 * 
	 * @param identifier name of the view
	 * @return the new view
	 */
	public View addView(String identifier) {
		// A later call with the same identifier replaces the earlier entry in views.
		View view = new View(identifier);
		views.put(identifier, view);
		return view;
	}

	class View implements Publisher {
		String identifier;
		
		public View(String identifier) {
			this.identifier = identifier;
		}
		
		@Override
		public void push(String data) throws IOException {
			FileInventoryPublisher.this.push(this.identifier, data);
		}

		@Override
		public String pull() throws IOException{
			return FileInventoryPublisher.this.pull(identifier);
		}

		@Override
		public void clear() throws IOException {
		}
	}

	@Override
   public void clear() throws IOException {
   }	
}
