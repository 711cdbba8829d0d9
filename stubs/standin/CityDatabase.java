// Stands in for the download server: writes the GeoIP Legacy City (Rev1) file that geoip-api's
// LookupService reads from networks ip/prefix=lat,lon, compressed if the name ends in .gz or .xz.
package standin;

import java.io.*;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.zip.GZIPOutputStream;

import org.tukaani.xz.*;

public class CityDatabase {
	public static void main(String[] args) throws IOException {
		write(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}
	
	public static void write(File file, String... networks) throws IOException {
		// A record: a node's index, or -1 - k for the data at byte k after the tree (-1: none).
		List<int[]> nodes = new ArrayList<>(List.of(new int[]{-1, -1}));
		ByteArrayOutputStream records = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		records.write(0);
		for(String network: networks){
			String[] parts = network.split("[/=,]");
			int ip = ByteBuffer.wrap(InetAddress.getByName(parts[0]).getAddress()).getInt(), leaf = -1 - records.size();
			// Country 0, empty region, city and postal code; latitude, longitude.
			records.writeBytes(new byte[4]);
			for(int i = 2; i < 4; i++)
				write3(records, (int) Math.round((Double.parseDouble(parts[i]) + 180) * 10000));
			for(int depth = 0, node = 0, prefix = Integer.parseInt(parts[1]); depth < prefix; depth++){
				int[] branch = nodes.get(node);
				int bit = (ip >>> (31 - depth)) & 1;
				if(depth == prefix - 1)
					branch[bit] = leaf;
				else if(branch[bit] > 0)
					node = branch[bit];
				else {
					nodes.add(new int[]{branch[bit], branch[bit]});
					node = branch[bit] = nodes.size() - 1;
				}
			}
		}
		for(int[] node: nodes)
			for(int record: node)
				write3(data, record > 0 ? record : nodes.size() - 1 - record);
		records.writeTo(data);
		// Room for the reader's 60-byte reads; type 2 is City Rev1.
		data.writeBytes(new byte[60]);
		data.writeBytes(new byte[]{-1, -1, -1, 2});
		write3(data, nodes.size());
		
		OutputStream output = new FileOutputStream(file);
		if(file.getName().endsWith(".gz"))
			output = new GZIPOutputStream(output);
		else if(file.getName().endsWith(".xz"))
			output = new XZOutputStream(output, new LZMA2Options());
		data.writeTo(output);
		output.close();
	}
	
	private static void write3(ByteArrayOutputStream output, int value){
		output.write(value);
		output.write(value >> 8);
		output.write(value >> 16);
	}
}
