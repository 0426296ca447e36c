package org.immutables.mongo.repository.internal;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonDocumentWriter;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.Encoder;
import org.bson.codecs.EncoderContext;
import org.immutables.mongo.repository.internal.Constraints.Constraint;
import org.immutables.mongo.repository.internal.Constraints.ConstraintHost;
import org.immutables.mongo.repository.internal.Constraints.ConstraintVisitor;

/**
 * Turns the values that repositories are given, and the constraints they build, into BSON for the driver.
 */
public final class Support {
  private Support() {}

  /**
   * @param json a query document in JSON
   * @return a constraint holding each field of the query as a clause
   */
  public static ConstraintHost jsonQuery(String json) {
    Constraint constraint = Constraints.nilConstraint();
    for (Map.Entry<String, BsonValue> e : BsonDocument.parse(json).entrySet()) {
      constraint = constraint.equal(e.getKey(), false, e.getValue());
    }
    return constraint;
  }

  /**
   * @param value a string, boolean or number, which BSON holds as it is
   * @return the value to store or compare
   */
  public static Object writable(Object value) {
    return value;
  }

  /**
   * @param range a range of strings or numbers, which BSON holds as they are
   * @param <T> type of the range's values
   * @return the range to compare with
   */
  public static <T extends Comparable<T>> Range<T> writable(Range<T> range) {
    return range;
  }

  /**
   * @param encoder the codec of the value
   * @param value the value to store or compare
   * @param <T> type of the value
   * @return the value encoded as BSON
   */
  public static <T> BsonValue writable(Encoder<T> encoder, T value) {
    BsonDocument holder = new BsonDocument();
    BsonDocumentWriter writer = new BsonDocumentWriter(holder);
    writer.writeStartDocument();
    writer.writeName("value");
    encoder.encode(writer, value, EncoderContext.builder().build());
    writer.writeEndDocument();
    return holder.get("value");
  }

  /**
   * @param encoder the codec of the range's values
   * @param range the range to compare with
   * @param <T> type of the range's values
   * @return the range, each bound kept with its value encoded as BSON
   */
  public static <T extends Comparable<T>> Range<Encoded<T>> writable(Encoder<T> encoder, Range<T> range) {
    Function<T, Encoded<T>> encode = value -> new Encoded<>(value, writable(encoder, value));
    if (range.hasLowerBound() && range.hasUpperBound()) {
      return Range.range(encode.apply(range.lowerEndpoint()), range.lowerBoundType(),
          encode.apply(range.upperEndpoint()), range.upperBoundType());
    }
    if (range.hasLowerBound()) {
      return Range.downTo(encode.apply(range.lowerEndpoint()), range.lowerBoundType());
    }
    if (range.hasUpperBound()) {
      return Range.upTo(encode.apply(range.upperEndpoint()), range.upperBoundType());
    }
    return Range.all();
  }

  /**
   * A value in a range, ordered as the value and written as its BSON.
   * @param <T> type of the value
   */
  public static final class Encoded<T extends Comparable<T>> implements Comparable<Encoded<T>> {
    private final T value;
    private final BsonValue bson;

    Encoded(T value, BsonValue bson) {
      this.value = value;
      this.bson = bson;
    }

    @Override
    public int compareTo(Encoded<T> other) {
      return value.compareTo(other.value);
    }
  }

  /**
   * @param name the attribute's name, such as an operator
   * @param value its value
   * @return a document holding the one attribute
   */
  public static Object bsonObjectAttribute(String name, Object value) {
    return new Document(name, bson(value));
  }

  /**
   * @param criteria the constraint of a query
   * @return the query document
   */
  public static Document convertToBson(ConstraintHost criteria) {
    return criteria.accept(new BsonConverter("")).filter();
  }

  /**
   * @param constraint clauses that each name a field and give it a value: orderings, exclusions,
   *     update operators, index fields
   * @return a document holding each field with its value, in the order they were given
   */
  public static Document fields(Constraint constraint) {
    return constraint.accept(new BsonConverter("")).fields;
  }

  /**
   * @param constraint the constraint of a query
   * @return the query document in JSON
   */
  public static String stringify(Constraint constraint) {
    return convertToBson(constraint).toJson();
  }

  private static @Nullable Object bson(@Nullable Object value) {
    if (value instanceof Encoded<?>) {
      return ((Encoded<?>) value).bson;
    }
    if (value instanceof Iterable<?>) {
      List<Object> values = new ArrayList<>();
      for (Object element : (Iterable<?>) value) {
        values.add(bson(element));
      }
      return values;
    }
    return value;
  }

  private static final class BsonConverter implements ConstraintVisitor<BsonConverter> {
    private final List<Document> alternatives = new ArrayList<>();
    private List<Document> clauses = new ArrayList<>();
    private final Document fields = new Document();
    /** The field that nested clauses are on: their operators apply to it, their fields are under it. */
    private final String path;

    BsonConverter(String path) {
      this.path = path;
    }

    private BsonConverter clause(String name, Object condition) {
      clauses.add(!path.isEmpty() && name.startsWith("$")
          ? new Document(path, new Document(name, condition))
          : new Document(under(name), condition));
      return this;
    }

    private String under(String name) {
      return path.isEmpty() ? name : path + "." + name;
    }

    private static Object negated(boolean negate, Object condition) {
      return negate ? new Document("$not", condition) : condition;
    }

    @Override
    public BsonConverter in(String name, boolean negate, Iterable<?> values) {
      return clause(name, new Document(negate ? "$nin" : "$in", bson(values)));
    }

    @Override
    public BsonConverter equal(String name, boolean negate, @Nullable Object value) {
      fields.put(name, bson(value));
      return clause(name, negate ? new Document("$ne", bson(value)) : bson(value));
    }

    @Override
    public BsonConverter range(String name, boolean negate, Range<?> range) {
      Document condition = new Document();
      if (range.hasLowerBound()) {
        condition.put(range.lowerBoundType() == BoundType.CLOSED ? "$gte" : "$gt", bson(range.lowerEndpoint()));
      }
      if (range.hasUpperBound()) {
        condition.put(range.upperBoundType() == BoundType.CLOSED ? "$lte" : "$lt", bson(range.upperEndpoint()));
      }
      return clause(name, negated(negate, condition));
    }

    @Override
    public BsonConverter size(String name, boolean negate, int size) {
      return clause(name, negated(negate, new Document("$size", size)));
    }

    @Override
    public BsonConverter present(String name, boolean negate) {
      return clause(name, new Document("$exists", !negate));
    }

    @Override
    public BsonConverter match(String name, boolean negate, Pattern pattern) {
      return clause(name, negated(negate, pattern));
    }

    @Override
    public BsonConverter nested(String name, ConstraintHost constraints) {
      clauses.add(constraints.accept(new BsonConverter(under(name))).filter());
      return this;
    }

    @Override
    public BsonConverter disjunction() {
      alternatives.add(conjunction(clauses));
      clauses = new ArrayList<>();
      return this;
    }

    private static Document conjunction(List<Document> clauses) {
      if (clauses.isEmpty()) {
        return new Document();
      }
      return clauses.size() == 1 ? clauses.get(0) : new Document("$and", clauses);
    }

    Document filter() {
      if (alternatives.isEmpty()) {
        return conjunction(clauses);
      }
      List<Document> all = new ArrayList<>(alternatives);
      all.add(conjunction(clauses));
      return new Document("$or", all);
    }
  }
}
