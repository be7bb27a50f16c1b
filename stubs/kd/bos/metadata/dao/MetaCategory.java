/* Stand-in for the platform's metadata kinds. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
