CREATE TABLE notes (
    id INT64 NOT NULL,
    text STRING(MAX)
) PRIMARY KEY (id)
