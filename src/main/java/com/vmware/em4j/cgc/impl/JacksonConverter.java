/*
 * Converts objects of one class to and from JSON text through a Jackson mapper, configured once at
 * construction from system properties that choose fully indented output, single-line records
 * separated by newlines, or fully flat output.
 */
package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.Converter;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.util.MinimalPrettyPrinter;

public class JacksonConverter<T> implements Converter<T>
{
  private final ObjectMapper mapper;
  private final ObjectWriter writer;
  private final Class<T> claz;

  public JacksonConverter(Class<T> clz)
  {
    claz = clz;
    mapper = new ObjectMapper();
    // Null properties are left out of the output, and beans with no serializable properties are
    // written as empty objects instead of failing.
    mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    mapper.getSerializationConfig().disable(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS);
    if ("true".equals(System.getProperty("em4j.cgc.indent"))) {
      mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);

      // full-indent json
      writer = mapper.defaultPrettyPrintingWriter();
    }
    else {
      // semi-flat json (on a single line) but with a new line as
      // record separator.
      MinimalPrettyPrinter printer = new MinimalPrettyPrinter();
      // Unless flatjson is set to true, the platform line separator is placed between root values.
      if (!"true".equals(System.getProperty("em4j.cgc.flatjson"))) {
        printer.setRootValueSeparator(System.getProperty("line.separator"));
      }
      writer = mapper.prettyPrintingWriter(printer);
    }
  }

  @Override
  public String convertToString(T serialzationCandidate)
  {
    // Null passes through as null, with no JSON produced or parsed.
    if (serialzationCandidate == null) {
      return null;
    }
    try {
      return writer.writeValueAsString(serialzationCandidate);
    }
    catch (Exception e) {
      // Serialization errors are rethrown unchecked, with the original exception as the cause.
      throw new RuntimeException(e);
    }
  }

  @Override
  public T convertFromString(String string)
  {
    if (string == null) {
      return null;
    }
    try {
      return mapper.readValue(string, claz);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
