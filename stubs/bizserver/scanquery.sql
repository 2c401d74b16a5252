-- Seed of the business-server replacement, receipt-photo attachments (base.Attachment): one row per photo
-- of a waybill, the file posted to /bizweb/uploadfile (uploaded_files of tasks.sql) named by file_path
CREATE TABLE base_attachments (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), owner_id VARCHAR(32), owner_no VARCHAR(50),
  owner_type VARCHAR(50), trx_type VARCHAR(30), trx_type_name VARCHAR(50), code VARCHAR(50), name VARCHAR(100),
  file_path VARCHAR(300), orig_file_name VARCHAR(200), file_size INT, last_modified TIMESTAMP,
  updated_by VARCHAR(50), updated_by_name VARCHAR(50));
