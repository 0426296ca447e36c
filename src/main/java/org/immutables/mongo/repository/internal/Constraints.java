package org.immutables.mongo.repository.internal;

import com.google.common.collect.Range;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Criteria, orderings, exclusions, update operators and index fields are all kept as constraints:
 * immutable chains of clauses that are replayed, in the order they were added, onto a visitor.
 */
public final class Constraints {
  private Constraints() {}

  /**
   * Receives the clauses of a constraint.
   * @param <V> the type each clause gives back, to receive the next clause
   */
  public interface ConstraintVisitor<V extends ConstraintVisitor<V>> {
    V in(String name, boolean negate, Iterable<?> values);

    V equal(String name, boolean negate, @Nullable Object value);

    V range(String name, boolean negate, Range<?> range);

    V size(String name, boolean negate, int size);

    V present(String name, boolean negate);

    V match(String name, boolean negate, Pattern pattern);

    V nested(String name, ConstraintHost constraints);

    /** Ends a conjunction of clauses: what follows is an alternative to what came before. */
    V disjunction();
  }

  /**
   * Something that replays its clauses onto a visitor.
   */
  public interface ConstraintHost {
    <V extends ConstraintVisitor<V>> V accept(V visitor);
  }

  /**
   * An immutable chain of clauses. Each visitor method gives a new constraint with the clause added.
   */
  public abstract static class Constraint implements ConstraintHost, ConstraintVisitor<Constraint> {
    Constraint() {}

    /** @return {@code true} if this constraint holds no clause */
    public abstract boolean isNil();

    @Override
    public Constraint in(String name, boolean negate, Iterable<?> values) {
      return new Clause(this, Kind.IN, name, negate, values);
    }

    @Override
    public Constraint equal(String name, boolean negate, @Nullable Object value) {
      return new Clause(this, Kind.EQUAL, name, negate, value);
    }

    @Override
    public Constraint range(String name, boolean negate, Range<?> range) {
      return new Clause(this, Kind.RANGE, name, negate, range);
    }

    @Override
    public Constraint size(String name, boolean negate, int size) {
      return new Clause(this, Kind.SIZE, name, negate, size);
    }

    @Override
    public Constraint present(String name, boolean negate) {
      return new Clause(this, Kind.PRESENT, name, negate, null);
    }

    @Override
    public Constraint match(String name, boolean negate, Pattern pattern) {
      return new Clause(this, Kind.MATCH, name, negate, pattern);
    }

    @Override
    public Constraint nested(String name, ConstraintHost constraints) {
      return new Clause(this, Kind.NESTED, name, false, constraints);
    }

    @Override
    public Constraint disjunction() {
      return new Clause(this, Kind.DISJUNCTION, "", false, null);
    }
  }

  private enum Kind {
    IN, EQUAL, RANGE, SIZE, PRESENT, MATCH, NESTED, DISJUNCTION
  }

  private static final class Clause extends Constraint {
    private final Constraint previous;
    private final Kind kind;
    private final String name;
    private final boolean negate;
    private final @Nullable Object value;

    Clause(Constraint previous, Kind kind, String name, boolean negate, @Nullable Object value) {
      this.previous = previous;
      this.kind = kind;
      this.name = name;
      this.negate = negate;
      this.value = value;
    }

    @Override
    public boolean isNil() {
      return false;
    }

    @Override
    public <V extends ConstraintVisitor<V>> V accept(V visitor) {
      V v = previous.accept(visitor);
      switch (kind) {
      case IN: return v.in(name, negate, (Iterable<?>) value);
      case EQUAL: return v.equal(name, negate, value);
      case RANGE: return v.range(name, negate, (Range<?>) value);
      case SIZE: return v.size(name, negate, (Integer) value);
      case PRESENT: return v.present(name, negate);
      case MATCH: return v.match(name, negate, (Pattern) value);
      case NESTED: return v.nested(name, (ConstraintHost) value);
      default: return v.disjunction();
      }
    }
  }

  private static final Constraint NIL = new Constraint() {
    @Override
    public boolean isNil() {
      return true;
    }

    @Override
    public <V extends ConstraintVisitor<V>> V accept(V visitor) {
      return visitor;
    }
  };

  /** @return the constraint without clauses, which matches everything */
  public static Constraint nilConstraint() {
    return NIL;
  }

  /**
   * @param prefix literal text
   * @return a pattern matching strings that start with {@code prefix}
   */
  public static Pattern prefixPatternOf(String prefix) {
    return Pattern.compile("^" + Pattern.quote(prefix));
  }
}
