-- Receipt-photo attachments (base.Attachment) and uploaded files (/bizweb/uploadfile, served under /upload/)
CREATE TABLE attachments (id VARCHAR(32) PRIMARY KEY, client_id VARCHAR(32), owner_id VARCHAR(32), owner_no VARCHAR(50),
  owner_type VARCHAR(50), trx_type VARCHAR(30), trx_type_name VARCHAR(50), code VARCHAR(50), name VARCHAR(100),
  file_path VARCHAR(300), orig_file_name VARCHAR(200), file_size INT, last_modified TIMESTAMP,
  updated_by VARCHAR(50), updated_by_name VARCHAR(50));
CREATE TABLE uploads (f_path VARCHAR(300) PRIMARY KEY, f_name VARCHAR(200), f_size INT, f_upload_time TIMESTAMP,
  content BINARY VARYING(20000000));
