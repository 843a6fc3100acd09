-- Table of the sample business object Customer (ua/Customer.xml).
CREATE TABLE CUSTOMER (
  ID   INTEGER PRIMARY KEY,
  NAME VARCHAR(64) NOT NULL,
  CITY VARCHAR(64)
);
