/*
 * Rebuilds each quad index of a TDB dataset. It copies every tuple of the source index into a
 * fresh index under a temporary location, then swaps the new .dat, .idn and .info files in for the
 * old ones. The stored file mode is applied first, and the metafile supplies the index names and
 * record layout. After every index is swapped, the remaining source tables are closed and released
 * so the dataset can be reopened on the rewritten files. I/O or property failures end the JVM.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb.compact;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.tdb.base.file.Location;
import com.hp.hpl.jena.tdb.base.file.MetaFile;
import com.hp.hpl.jena.tdb.index.TupleIndex;
import com.hp.hpl.jena.tdb.store.DatasetGraphTDB;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.hp.hpl.jena.tdb.sys.SetupTDB;
import com.hp.hpl.jena.tdb.sys.SystemTDB;
import com.hp.hpl.jena.tdb.sys.TDBMaker;
import com.ibm.team.jfs.indexing.service.IIndexPropertyManager;
import com.ibm.team.jfs.indexing.service.internal.IndexPropertyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.openjena.atlas.lib.StrUtils;
import org.openjena.atlas.lib.Tuple;

public class TDBCompacter {

	public static final Dataset compact(Location srcLocation, Location tmpLocation) {
		try {
			// Picks up any Jena file mode that we want to use.
			IIndexPropertyManager propertyManager = new IndexPropertyManager(srcLocation.getDirectoryPath(), null);
			// When no mode is stored, the TDB context is left as it is.
			String jenaTdbMode = propertyManager.readPropertyValue(IIndexPropertyManager.IndexProperty.JENA_FILE_MODE);
			if (jenaTdbMode != null)
				TDB.getContext().set(SystemTDB.symFileMode, jenaTdbMode);

			Dataset srcDataset = TDBFactory.createDataset(srcLocation);
			DatasetGraphTDB srcGraph = (DatasetGraphTDB) srcDataset.asDatasetGraph();
		
			// Only the quad table's indexes are rebuilt; the triple table and prefixes keep their
			// files.
			TupleIndex[] tupleIndexes = srcGraph.getQuadTable().getNodeTupleTable().getTupleTable().getIndexes();

			MetaFile metafile = srcGraph.getLocation().getMetaFile();
			String primary = metafile.getOrSetDefault("tdb.indexes.quads.primary", "SPO");
			String indexList = metafile.getOrSetDefault("tdb.indexes.quads", StrUtils.strjoin(",", new String[] { "SPO" }));
			// The i-th name here is paired with the i-th index from the table below, so both must
			// list the indexes in the same order.
			String[] indexes = indexList.split(",");
			// One 8-byte NodeId per position, so a four-letter primary such as GSPO gives 32-byte
			// records.
			int indexRecordLen = primary.length() * 8;
			
			for (int i = 0; i < tupleIndexes.length; i++) {
				TupleIndex srcIndex = tupleIndexes[i];
				String name = indexes[i];

				// Make a new index to populate.
				TupleIndex newIndex = SetupTDB.makeTupleIndex(tmpLocation, srcGraph.getConfig(), primary, name, name, indexRecordLen);

				// count starts at 1, so the new index is synced after the 10000th, 20000th and so
				// on, which bounds how many blocks stay unwritten during the copy.
				int count = 1;
				Iterator<Tuple<NodeId>> tupleIterator = srcIndex.all();
				while(tupleIterator.hasNext()) {
					newIndex.add(tupleIterator.next());
					if (count % 10000 == 0)
						newIndex.sync(true);
					count++;
				}

				// Force out the remainder of unwritten blocks
				newIndex.sync(true);

				// Both indexes are closed before their files are deleted or moved.
				srcIndex.close();
				newIndex.close();
				
				File srcFile = new File(srcLocation.getPath(indexes[i], "dat"));
				srcFile.delete();
				File newFile = new File(tmpLocation.getPath(indexes[i], "dat"));
				move(newFile, srcFile);
				
				srcFile = new File(srcLocation.getPath(indexes[i], "idn"));
				srcFile.delete();
				newFile = new File(tmpLocation.getPath(indexes[i], "idn"));
				move(newFile, srcFile);
				
				srcFile = new File(srcLocation.getPath(indexes[i], "info"));
				srcFile.delete();
				newFile = new File(tmpLocation.getPath(indexes[i], "info"));
				move(newFile, srcFile);
			}
			// The rest of the source dataset (its quad indexes are closed above) is closed too, and
			// it leaves TDB's cache of datasets by location, so that the one returned below is
			// opened afresh on the moved files.
			srcGraph.getTripleTable().close();
			srcGraph.getPrefixes().close();
			TDBMaker.releaseDataset(srcGraph);

			File tmpDir = new File(tmpLocation.getDirectoryPath());
			// File.delete removes a directory only if it is empty, so any file left in it keeps
			// the directory.
			tmpDir.delete();

		} catch (IOException e) {
			System.err.print(e.getMessage());
			e.printStackTrace();
			File tmpDir = new File(tmpLocation.getDirectoryPath());
			tmpDir.delete();
			System.exit(-1);
		} catch (IIndexPropertyManager.IndexPropertyException e) {
			System.err.print(e.getMessage());
			e.printStackTrace();
			File tmpDir = new File(tmpLocation.getDirectoryPath());
			tmpDir.delete();
			System.exit(-1);
		}

		// Reopens the dataset from the source location; the caller owns it and must close it.
		return TDBFactory.createDataset(srcLocation);
	}
	
	/**
	 * Uses the tmp subdirectory of the dataset directory as the temporary location.
	 */
	public static final Dataset compact(String srcDir) {
		
		Location srcLocation = new Location(srcDir);
		Location tmpLocation = srcLocation.getSubLocation("tmp");
		return compact(srcLocation, tmpLocation);
	}

	public static void main(String ...args) {
		if (args.length != 1) {
			System.err.println("Usage: TDBCompacter pathToDataset");
			return;
		}

		compact(args[0]);
	}
	
	private static void move(File src, File dest) throws IOException {
	    // renameTo can fail, for example across file systems; the fallback copies the bytes in
	    // 1024-byte chunks.
	    if(!src.renameTo(dest)){
	        //if rename fails, copy the file manually
	        InputStream is = new FileInputStream(src);
	        OutputStream os = new FileOutputStream(dest);
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = is.read(buf)) > 0){
	            os.write(buf, 0, len);
	        }
	        is.close();
	        os.close();
	    }
	}
}
