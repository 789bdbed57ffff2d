/*
 * Wraps one Lucene IndexWriter on a directory, turning each record string into a document with a
 * stored text field and committing on request. Added records become durable and visible to newly
 * opened readers only after commit. CorruptIndexException passes through unchanged so callers can
 * react to corruption, while any other I/O failure becomes unchecked.
 */
package oracle.rat.tfa.index;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

/** Adds records (JSON text) to a Lucene index in a directory, one document each with field "record". */
public class DataIndexer {
    private final IndexWriter writer;

    public DataIndexer(String dir) throws IOException {
        writer = new IndexWriter(FSDirectory.open(Paths.get(dir)), new IndexWriterConfig(new StandardAnalyzer()));
    }

    public void indexRecord(String record) throws CorruptIndexException {
        Document doc = new Document();
        doc.add(new TextField("record", record, Field.Store.YES));
        try {
            writer.addDocument(doc);
        } catch (CorruptIndexException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void commit() throws CorruptIndexException {
        try {
            writer.commit();
        } catch (CorruptIndexException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
