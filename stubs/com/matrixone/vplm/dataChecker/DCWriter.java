package com.matrixone.vplm.dataChecker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Stand-in for the data checker host program (not available): writes the report as XML, an
 * element for each group and in it one for each error, and keeps the groups for fix.
 */
public class DCWriter implements IDCWriter {

    private interface XmlStep {
        void run() throws XMLStreamException, IOException;
    }

    private final OutputStream out;
    private final XMLStreamWriter xml;
    private final List<DCGroup> groups = new ArrayList<>();
    private DCGroup group;

    /**
     * Opens the report file outputFile.
     */
    public DCWriter(String outputFile) throws VPMDataCheckerException {
        try {
            out = new FileOutputStream(outputFile);
            xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        } catch (IOException | XMLStreamException e) {
            throw new VPMDataCheckerException(e.getMessage());
        }
        write(() -> {
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("report");
        });
    }

    @Override
    public void writeGroupStart(String name) throws VPMDataCheckerException {
        group = new DCGroup(name);
        groups.add(group);
        write(() -> {
            xml.writeStartElement("group");
            xml.writeAttribute("name", name);
        });
    }

    @Override
    public void writeGroupEnd() throws VPMDataCheckerException {
        group = null;
        write(() -> xml.writeEndElement());
    }

    @Override
    public void writeError(String errorName, String plmId, String typeName, Map values)
            throws VPMDataCheckerException {
        group.getErrors().add(new DCError(plmId, new Hashtable(values)));
        write(() -> {
            xml.writeStartElement("error");
            xml.writeAttribute("name", errorName);
            xml.writeAttribute("plmid", plmId);
            xml.writeAttribute("type", typeName);
            for (final Object o : new TreeMap(values).entrySet()) {
                final Map.Entry entry = (Map.Entry) o;
                xml.writeStartElement("value");
                xml.writeAttribute("key", (String) entry.getKey());
                xml.writeCharacters((String) entry.getValue());
                xml.writeEndElement();
            }
            xml.writeEndElement();
        });
    }

    /**
     * @return the groups written, with their errors
     */
    public List<DCGroup> getGroups() {
        return groups;
    }

    /**
     * Ends the report and closes the file.
     */
    public void close() throws VPMDataCheckerException {
        write(() -> {
            xml.writeEndDocument();
            xml.close();
            out.close();
        });
    }

    private void write(XmlStep step) throws VPMDataCheckerException {
        try {
            step.run();
        } catch (XMLStreamException | IOException e) {
            throw new VPMDataCheckerException(e.getMessage());
        }
    }
}
