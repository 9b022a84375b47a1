CREATE TABLE traffic_range (
    contractId INT NOT NULL,
    treeNodeId BIGINT NOT NULL,
    rangeKey BIGINT NOT NULL,
    yy INT NOT NULL,
    mm INT NOT NULL,
    counter INT NOT NULL,
    amount BIGINT NOT NULL,
    maxAmount BIGINT NOT NULL,
    PRIMARY KEY (contractId, treeNodeId, rangeKey, yy, mm)
);
